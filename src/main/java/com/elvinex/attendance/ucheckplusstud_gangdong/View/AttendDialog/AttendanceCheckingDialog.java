/*
 * Runs one attendance attempt for a single lecture inside a dialog. Construction checks that the
 * lecture allows electronic attendance and that the device clock is inside the allowed window. One
 * second later it optionally asks for a fingerprint, then scans for the lecture's beacon on a
 * background task. A found beacon is sent to the university server by POST. If that request fails
 * while a network is present, a time server is queried, and once the user confirms, an encrypted
 * failure log is stored in SQLite. Two Handlers hand control between the steps: mDelayHandler
 * starts the flow and mBeaconResultHandler receives scan outcomes and errors. Results are drawn by
 * setPopupData or completeAttendProcessing, which replace the progress scene with the result scene
 * and notify the listener.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.View.AttendDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import com.elvinex.attendance.ucheckplusstud_gangdong.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.FingerprintUiHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendLog.AttendanceLog;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_LectureList.AttendanceLectureItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 출석 체크 다이얼로그가 맡는 역할
 *
 * 0. 지문 인증이 필요하도록 설정된 경우 지문 센서 인식 요청
 * 1. 비컨 검색
 * 2. 검색된 비컨 정보와 함께 출석 요청을 서버로 전송
 * 3. 출석 요청이 네트워크 오류로 실패한 경우 점검서버에서 서버 시간을 받아,
 *    사용자 확인 후 출석 실패 로그를 기록한다.
 */
public class AttendanceCheckingDialog extends BaseRequestableDialog implements FingerprintUiHelper.Callback {

    /**
     * Delay in milliseconds between building the dialog and the start message on mDelayHandler;
     * 1000 means the first step runs one second after construction.
     */
    private final long DIALOG_INIT_DELAY = 1000;
    private TextView                        mTitleTv, mLectureNameTv, mAttendTimeTv, mAttendStateTv, mAttendResultMsgTv, mAttendAutoAttendMsgTv;
    private LinearLayout                    mProgressSceneLL, mResultSceneLL;
    private ImageView                       mResultIconIv;
    private Button                          mConfirmBtn;
    private BluetoothHelper                 mBluetoothHelper;
    private String                          mTitle;
    private AttendanceLectureItem           mLectureItem;
    private int                             mAttendType;
    private String                          mMemo;
    private Context                         mContext;
    private BluetoothHelper.BluetoothType   mBluetoothType;
    /**
     * Beacon names and MAC addresses the scan accepts. procTerminalType fills them on the main
     * thread, and BeaconDiscoveryTask reads them on its worker thread, which is why they use
     * synchronized wrappers. They are read again when computing is_correct_mac for both the
     * request and the log.
     */
    private List<String>                    mScanTargetLocalNameArray   = Collections.synchronizedList(new ArrayList<String>());
    private List<String>                    mScanTargetMacAddressArray  = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created lazily by initCallBack with the type chosen in procTerminalType, and set back to
     * null in dismiss after any classic receiver is unregistered.
     */
    private BluetoothHelper.BluetoothScanCallback  mBluetoothCallBack;

    /**
     * Optional. Every report first checks it for null, so results are only delivered once a
     * listener has been bound.
     */
    private OnAttendResultListener          mListener;

    private FingerprintUiHelper             mFingerprintUiHelper;

    private LinearLayout                    mFingerprintSceneLL;
    private TextView                        mFingerprintStateTv;
    private ImageView                       mFingerprintStateIv;

    /**
     * Keystore, key generator and cipher are all assigned in initFingerprint and then used by
     * createKey and initCipher, so initFingerprint must run before either of them.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mDefaultCipher;
    /**
     * Alias of the key whose cipher is wrapped in the CryptoObject for the sensor. createKey
     * builds it so that enrolling a new fingerprint invalidates it.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * Alias of a second key that initFingerprint creates with invalidatedByBiometricEnrollment set
     * to false.
     */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";
    private FingerprintManager mFingerprintManager;
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Becomes true the first time initCipher hits a key loading or init error. This allows at most
     * one delete-and-retry per dialog, and nothing in this class sets it back to false.
     */
    private boolean mRetryCipher;

    /**
     * Does all the setup during construction. Fields are assigned first, Bluetooth is switched on
     * if it is off, and then init inflates the layout, runs the checks and schedules the delayed
     * start.
     */
    public AttendanceCheckingDialog (Context context, String title, AttendanceLectureItem lectureItem, int attendType) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext        = context;
        mTitle          = title;
        mAttendType     = attendType;
        mLectureItem    = lectureItem;
        mBluetoothHelper = BluetoothHelper.getInstance();

        if (!mBluetoothHelper.bluetoothIsEnabled()) {
            mBluetoothHelper.enableBluetoothAdapter();
        }

        // Plaintext of the memo that is encrypted and sent when a beacon is found. It is built by
        // joining user ID, Android ID, lecture number and class number with no separator, so "u7"
        // + "a1b2" + 12 + 3 gives "u7a1b2123".
        mMemo           = UserInformation.getInstance(getContext()).getUserID() + Setting.getInstance(getContext()).getAndroidID() + String.valueOf(mLectureItem.lecture_no) + String.valueOf(mLectureItem.class_no);

        // Must come after the assignments above, because init reads mTitle, mLectureItem and
        // mAttendType.
        this.init();
    }

    /**
     * Bound after construction. Any failure popup that init shows from inside the constructor has
     * already run by the time this is called, so that popup is never reported to the listener.
     */
    public void setOnAttendResultListener (OnAttendResultListener listener) {
        ULog.e ("출결 리스너 바인드");
        mListener = listener;
    }

    /**
     * Inflates the combined progress, fingerprint and result layout and binds its views. It then
     * decides right away between an immediate failure popup and the delayed start through
     * mDelayHandler.
     */
    private void init () {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.attendance_checking_and_result_dialog, null);

        mTitleTv            = (TextView) layout.findViewById(R.id.attendance_dialog_title_tv);
        mLectureNameTv      = (TextView) layout.findViewById(R.id.attendance_check_dialog_result_lecture_nm_tv);
        mAttendTimeTv       = (TextView) layout.findViewById(R.id.attendance_check_dialog_result_time_tv);
        mAttendStateTv      = (TextView) layout.findViewById(R.id.attendance_check_dialog_result_state_tv);
        mAttendResultMsgTv  = (TextView) layout.findViewById(R.id.attendance_check_dialog_result_message_tv);
        mAttendAutoAttendMsgTv = (TextView) layout.findViewById(R.id.attendance_check_dialog_auto_attend_message_tv);
        mProgressSceneLL    = (LinearLayout) layout.findViewById(R.id.attendance_check_dialog_process_ll);
        mResultSceneLL      = (LinearLayout) layout.findViewById(R.id.attendance_check_dialog_result_ll);
        mResultIconIv       = (ImageView) layout.findViewById(R.id.attendance_check_dialog_result_iv);
        mConfirmBtn         = (Button) layout.findViewById(R.id.attendance_check_dialog_close_btn);

        mFingerprintSceneLL = (LinearLayout) layout.findViewById(R.id.fingerprint_check_dialog_process_ll);
        mFingerprintStateIv = (ImageView) layout.findViewById(R.id.fingerprint_icon_attend_iv);
        mFingerprintStateTv = (TextView) layout.findViewById(R.id.fingerprint_text_attend_tv);

        // A null or empty title is shown as an empty string, and the same rule is used every time
        // the title is appended in parentheses below.
        mTitleTv.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);

        // The close button goes through the overridden dismiss, so fingerprint listening and the
        // classic Bluetooth receiver are released whenever the user closes the result.
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        this.setContentView(layout);

        ULog.e ("[출결 가능 여부 검증]-------");
        ULog.e ("attend_use_yn : "+mLectureItem.attend_use_yn);
        // Both local_name and b_maddr must be non-null at this point, because size() is called on
        // each of them before the eligibility check runs.
        ULog.e ("local_name size : "+mLectureItem.local_name.size());
        ULog.e ("mac addr size : "+mLectureItem.b_maddr.size());
        ULog.e ("ap_type : "+mLectureItem.ap_type);
        ULog.e ("---------------------------");

        // The lecture qualifies only when attend_use_yn equals "Y" ignoring case, at least one of
        // local_name or b_maddr has an entry, and ap_type is non-empty. For example "y" with an
        // empty name list, one MAC entry and ap_type "P" passes, while "N" or an empty ap_type
        // goes to the failure popup below.
        if (!TextUtils.isEmpty(mLectureItem.attend_use_yn) && !mLectureItem.attend_use_yn.equalsIgnoreCase("null") && mLectureItem.attend_use_yn.equalsIgnoreCase("Y") && (mLectureItem.local_name != null || mLectureItem.b_maddr != null) && (mLectureItem.local_name.size() != 0 || mLectureItem.b_maddr.size() != 0) && !TextUtils.isEmpty(mLectureItem.ap_type)) {
            /**
             * 퇴실인 경우 OUT_CHECK_YN Y 여부
             */
            if (mAttendType == 3 && (TextUtils.isEmpty(mLectureItem.out_check_yn) || !mLectureItem.out_check_yn.equalsIgnoreCase("Y"))) {
                // Request type 3 is the leave check. It is refused before any time or beacon work
                // unless the lecture's out_check_yn is "Y" ignoring case.
                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.cannot_leave_attendance_state_tag) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.cannot_leave_attendance_state_message), null);
            } else {
                // 출석 허용 범위 시간 계산하기
                boolean isStartReqCheck = checkAttendTimeRangeIsOK();
                // The time window is computed now, but its Boolean result travels in msg.obj and
                // is acted on one second later. That delay is what gives the dialog time to appear
                // before fingerprint or scan work begins.
                mDelayHandler.sendMessageDelayed(Message.obtain(mDelayHandler, 0, isStartReqCheck), DIALOG_INIT_DELAY);
            }

        } else {
            // Reached when the lecture is not set up for electronic attendance. The result scene
            // is shown immediately and no scan is ever started.
            setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_unable_to_try_electric_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.error_unable_electric_attendance), null);
        }
    }

    /**
     * 벨소리 모드인 경우 진동 모드로 전환
     */
    public void setVibrateMode () {
        // Only the normal ringer mode is changed to vibrate. Silent and vibrate are left as they
        // are, and this class does not restore the earlier mode.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    /**
     * Called by FingerprintUiHelper after a successful match, and also called directly by
     * openAuthCodeRequestDialog when the fingerprint step is skipped. Both paths continue with the
     * same beacon scan.
     */
    @Override
    public void onAuthenticated() {
        // 지문 인증 성공 시 출석 진행
        doAttendancing();
    }

    /**
     * A failed fingerprint attempt only writes a log line. The fingerprint scene stays visible and
     * no scan is started from here.
     */
    @Override
    public void onError() {
        ULog.e ("지문 인식 실패3.");
    }

    /**
     * 지문 초기화 과정
     */
    @SuppressLint("NewApi")
    private void initFingerprint () {
        // Prepares the keystore, the AES key generator and an AES/CBC/PKCS7 cipher, and turns any
        // failure in obtaining them into a RuntimeException. Next it makes sure the device has a
        // secure lock screen and enrolled fingerprints; if not, it shows a blocking alert and
        // returns before any key is created. Otherwise it creates both keys. It is called by
        // doFingerprintCheck after the scenes have been switched.
        ULog.e ("fingerprint 초기화 개시");
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            mDefaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        // getSystemService(Class) needs API 23. doFingerprintCheck only reaches this method on M
        // or later, and the NewApi suppression relies on that.
        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);

        // Keys that require user authentication can only be used once a secure lock screen exists.
        // Returning here therefore skips createKey, and the button takes the user to security
        // settings and closes the attempt.
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a lock screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_not_locked));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mContext.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    dismiss();
                }
            });
            builder.show();

            return;
        }

        try {
            // hasEnrolledFingerprints can throw SecurityException when the fingerprint permission
            // is missing, which is why the check sits inside this try.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(mContext.getString(R.string.dialog_tag));
                builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                builder.setCancelable(false);
                builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mContext.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        dismiss();
                    }
                });
                builder.show();

                return;
            }
        } catch (SecurityException e) {
            // Unlike the two branches above, this one has no return. The permission alert is shown
            // and execution still continues to createKey below.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mContext.getString(R.string.dialog_tag));
            builder.setMessage(mContext.getString(R.string.fingerprint_permission_rejected));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
            builder.show();
        }

        // Both keys are generated on every call to initFingerprint: the default key becomes
        // invalid after a new fingerprint enrollment and the second key does not.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);

        ULog.e ("fingerprint 초기화 완료");
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName                          the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *                                         be invalidated even if a new fingerprint is enrolled.
     *                                         Only applied on API level 24 and above.
     */
    @SuppressLint("NewApi")
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        // Loading the AndroidKeyStore with a null parameter initialises it before use. The spec
        // allows encrypt and decrypt with CBC and PKCS7 and requires user authentication for each
        // use, which is why the cipher has to be handed to the sensor.
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            // Require the user to authenticate with a fingerprint to authorize every use
                            // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API levels below N the platform default for enrollment invalidation applies,
                // because this builder method does not exist there.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            // Checked keystore and generator failures are rethrown unchecked, so a failure here
            // ends in an exception out of initFingerprint instead of a popup.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initialize the {@link Cipher} instance with the key stored under the given name.
     * If the key is missing, a key without user authentication is generated.
     *
     * @param keyName the key name to init the cipher
     * @return {@code false} if the key was permanently invalidated, otherwise {@code true}.
     */
    @SuppressLint("NewApi")
    private boolean initCipher (Cipher cipher, String keyName) {
        // Loads the key under keyName and initialises the cipher for encryption with it. If no key
        // exists under that name, one without a user authentication requirement is generated
        // first. The method returns false only when the key has been permanently invalidated. Any
        // other key or keystore error deletes the entry and retries once; after that it falls back
        // to a fresh key without authentication, and shows a toast if even that fails.
        try {
            mKeyStore.load(null);
            // AndroidKeyStore entries have no password, so null is passed.
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            // With no stored key under this alias, a key that does not need authentication is
            // created so that the cipher can still be initialised.
            if (key == null) {
                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                    // available on API level 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }
                    mKeyGenerator.init(builder.build());
                    key = mKeyGenerator.generateKey();
                } catch (Exception e) {
                    ULog.e ("failed to make secret key : " + e.getMessage());
                }
            }

            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (KeyStoreException | InvalidKeyException | UnrecoverableKeyException e) {
            try {
                // On the first failure the entry is deleted and the method calls itself. If the
                // second attempt also fails, mRetryCipher is already true and control falls
                // through to the fallback below.
                if (!mRetryCipher) {
                    mRetryCipher = true;
                    mKeyStore.deleteEntry(keyName);

                    return initCipher(cipher, keyName);
                }

                // The fallback always builds a key without user authentication under the same
                // alias and initialises the cipher with it.
                SecretKey key = null;
                try {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(false)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
                    // available on API level 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setInvalidatedByBiometricEnrollment(false);
                    }
                    mKeyGenerator.init(builder.build());
                    key = mKeyGenerator.generateKey();
                } catch (Exception ee) {
                    ULog.e ("failed to make secret key : " + e.getMessage());
                }

                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (KeyStoreException | InvalidKeyException ee) {
                // Even this last failure returns true. The caller therefore goes on to build the
                // CryptoObject and start listening.
                Toast.makeText(getContext(), ee.getMessage(), Toast.LENGTH_LONG).show();
                return true;
            }
        }
    }

    /**
     * Stores the CryptoObject that startListening receives in doFingerprintCheck.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    /**
     * 지문 인식 없이 바로 인증 완료 처리
     */
    private void openAuthCodeRequestDialog () {
        // Shows nothing. It goes straight to onAuthenticated, so devices without fingerprint
        // support continue to the beacon scan.
        onAuthenticated();
    }

    /**
     * 지문 인식 요청 (옵션)
     * 해당 단말 버전이 Marshmallow 이상인지 체크하여
     * USE_FINGERPRINT 권한 여부, 지문 센서 여부, 지문 등록 여부를 확인한다.
     */
    private void doFingerprintCheck () {
        // FingerprintManager does not exist before API 23, so older devices skip the fingerprint
        // step completely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openAuthCodeRequestDialog();
        } else {
            // When USE_FINGERPRINT is not granted, no branch runs. No scan starts, and the
            // progress scene stays on screen.
            if (mContext.checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                try {
                    mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No Fingerprint Hardware", Toast.LENGTH_SHORT).show();
                    openAuthCodeRequestDialog();
                    return;
                }

                // A device with no sensor, or with no fingerprint service, is treated as older
                // hardware and continues without fingerprint authentication.
                if (mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()) {
                    openAuthCodeRequestDialog();
                } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
                    // With a sensor but no enrolled fingerprint, the attempt ends: the only button
                    // of this non-cancelable alert dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(mContext.getString(R.string.dialog_tag));
                    builder.setMessage(mContext.getString(R.string.fingerprint_not_registration));
                    builder.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // The fingerprint scene is shown before initFingerprint runs, so any alert it
                    // raises appears over that scene and not over the progress scene.
                    mFingerprintSceneLL.setVisibility(View.VISIBLE);
                    mProgressSceneLL.setVisibility(View.GONE);
                    initFingerprint();

                    // The cipher is initialised with the default key and wrapped in a
                    // CryptoObject. The sensor must authorise it, and success comes back through
                    // onAuthenticated.
                    initCipher(mDefaultCipher, DEFAULT_KEY_NAME);
                    setCryptoObject(new FingerprintManager.CryptoObject(mDefaultCipher));
                    mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, mFingerprintStateIv, mFingerprintStateTv, this);
                    ULog.e ("지문 센서 사용 가능, 리스닝 개시");
                    if (mDefaultCipher != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // startListening begins the sensor session. Exceptions from it are
                                // only logged, which leaves the fingerprint scene waiting.
                                mFingerprintUiHelper.startListening(mCryptoObject);
                            }
                        } catch (Exception e) {
                            ULog.e ("fingerprint exception : "+e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops fingerprint listening whenever a dismiss listener is attached, not when the dialog
     * actually closes. Stopping on close is done separately in dismiss.
     */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mFingerprintUiHelper != null) {
                    // 지문센서 리스닝 중지
                    mFingerprintUiHelper.stopListening();
                }
            }
        } catch (Exception e) {
            ULog.e ("fingerprint exception : "+e.getMessage());
        }
        super.setOnDismissListener(listener);
    }

    /**
     * 출석 관련 정보 체크 후 비컨 검색 진행
     */
    private void doAttendancing () {
        // The order matters. procTerminalType sets mBluetoothType and fills the target lists,
        // initCallBack builds the scan callback from that type, and only then does
        // procSearchBeacon start the scan. Any exception, such as an unsupported terminal type,
        // becomes message 4 after 500 ms, and the handler shows its text as a failure popup.
        try {
            mFingerprintSceneLL.setVisibility(View.GONE);
            mProgressSceneLL.setVisibility(View.VISIBLE);

            procTerminalType();
            initCallBack();
            procSearchBeacon();
        } catch (Exception e) {
            ULog.e("[오류] 출석 실패 : "+e.getMessage());
            mBeaconResultHandler.sendMessageDelayed(Message.obtain(mBeaconResultHandler, 4, e.getMessage()), 500);
        }
    }

    /**
     * 출석 결과 처리
     */
    private void completeAttendProcessing (int attendResult, String resultCode, String attendTime, JSONArray resultList) {

        // Draws a successful server response. The icon follows the server's attend_type: 1, 4 or 5
        // show a green check, 2 a red check, and anything else a red cross.
        mProgressSceneLL.setVisibility(View.GONE);
        mResultSceneLL.setVisibility(View.VISIBLE);

        if (attendResult == 1 || attendResult == 4 || attendResult == 5) {
            mResultIconIv.setImageResource(R.drawable.check_green);
        } else if (attendResult == 2){
            mResultIconIv.setImageResource(R.drawable.check_red);
        } else {
            mResultIconIv.setImageResource(R.drawable.x_red);
        }

        // set lecture name

        mLectureNameTv.setText(mLectureItem.curriculum_nm);

        // set datetime

        if (TextUtils.isEmpty(attendTime) || !TextUtils.isDigitsOnly(attendTime) || attendTime.length() < 14) {
            // The server time must have at least 14 digits in yyyyMMddHHmmss order. It is split 4,
            // 2, 2 into the date and 2, 2, 2 into the time, giving "yyyy-MM-dd HH:mm:ss". Shorter
            // or non-numeric values show "-".
            mAttendTimeTv.setText("-");
        } else {
            String date = attendTime.substring(0, 4) + "-" + attendTime.substring(4, 6) + "-" + attendTime.substring(6, 8) + " " + attendTime.substring(8, 10) + ":" + attendTime.substring(10, 12) + ":" + attendTime.substring(12, 14);
            mAttendTimeTv.setText(date);
        }

        // 결과 상태
        String attendState = CommonUtil.getStringFromAttendCode(getContext(), attendResult)+(TextUtils.isEmpty(mTitle) ? "" : " ("+mTitle+")");

        // 결과 메시지
        String resultMessage = CommonUtil.getResultMsgResFromResultString(resultCode, getContext());

        // The state text is the localised name of the result code followed by the title in
        // parentheses, when a title is set.
        mAttendStateTv.setText(attendState);
        mAttendResultMsgTv.setText("\n"+resultMessage);

        // The per-class breakdown is shown only when the server returns more than one entry. A
        // single class result hides the extra text view.
        if (resultList != null && resultList.length() > 1) {
            StringBuilder sb = new StringBuilder(getContext().getString(R.string.lecture_auto_attend_detail_tag)+"\n\n");

            // 결과 리스트 상세
            for (int i=0;i<resultList.length();i++) {

                int classNo    = resultList.optJSONObject(i).optInt("class_no");
                int attendType = resultList.optJSONObject(i).optInt("attend_type");

                String typeString = getContext().getString(R.string.failed);
                // Entry type 0 maps to failed, 1 and 4 to attend, 2 to late and 3 to absent. Any
                // other value keeps the failed label set just above.
                switch (attendType) {
                    case 0:
                        typeString = getContext().getString(R.string.failed);
                        break;
                    case 1:
                        typeString = getContext().getString(R.string.lecture_attend_tag);
                        break;
                    case 2:
                        typeString = getContext().getString(R.string.lecture_late_tag);
                        break;
                    case 3:
                        typeString = getContext().getString(R.string.lecture_absent_tag);
                        break;
                    case 4:
                        typeString = getContext().getString(R.string.lecture_attend_tag);
                        break;
                }

                // Each entry becomes "classNo <period tag> : <type>", with a newline between
                // entries but not after the last one. Two entries give two lines and no trailing
                // newline.
                sb.append(classNo+" "+getContext().getString(R.string.lecture_gyosi_tag)+" : "+typeString);
                if (i < resultList.length()-1) {
                    sb.append("\n");
                }
            }

            // Every occurrence of the absent label in the breakdown is coloured red.
            CommonUtil.setSpanColoredString(mAttendAutoAttendMsgTv, sb.toString(), getContext().getString(R.string.lecture_absent_tag), Color.RED);

            mAttendAutoAttendMsgTv.setVisibility(View.VISIBLE);
        } else {
            mAttendAutoAttendMsgTv.setText("");
            mAttendAutoAttendMsgTv.setVisibility(View.GONE);
        }
        

        // The listener gets two calls on success: a display string joining lecture name, state and
        // message, then the lecture, request type, result, class and week identifiers. The second
        // call is made only from this method.
        if (mListener != null) {
            mListener.onAttendResult(attendResult, mLectureItem.curriculum_nm + attendState + resultMessage);
            mListener.onAttendProcFinish(mLectureItem.lecture_no, mAttendType, attendResult, mLectureItem.class_no, mLectureItem.cur_week);
        }
        
    }

    /**
     * 안드로이드 단말의 로컬 시간을 기준으로 출결 허용 범위 안에 있는지 확인한다.
     */
    private boolean checkAttendTimeRangeIsOK () {
        // Starts from true, so missing fields or any parse error still allow the attempt and leave
        // the decision to the server. It returns false only for a leave request without numeric
        // out_smin and out_emin, or when the current time is outside the computed window.
        boolean check = true;

        // 시간 계산만 위한 데이터 체크
        if (TextUtils.isEmpty(mLectureItem.start_time) || TextUtils.isEmpty(mLectureItem.end_time) || TextUtils.isEmpty(mLectureItem.attend_smin) || TextUtils.isEmpty(mLectureItem.attend_emin)) {
            ULog.e ("[오류] 출결 허용범위시간계산을 위한 값이 없습니다."+!TextUtils.isEmpty(mLectureItem.start_time)+" / "+!TextUtils.isEmpty(mLectureItem.end_time)+" / "+!TextUtils.isEmpty(mLectureItem.attend_smin)+" / "+!TextUtils.isEmpty(mLectureItem.attend_emin));
        } else {

            try {
                Date startDate;
                Date endDate;

                if (mAttendType == 3) {
                    // 퇴실인 경우 체크
                    if (TextUtils.isEmpty(mLectureItem.out_smin) || TextUtils.isEmpty(mLectureItem.out_emin) || !TextUtils.isDigitsOnly(mLectureItem.out_smin) || !TextUtils.isDigitsOnly(mLectureItem.out_emin)) {
                        ULog.e ("[오류] 퇴실 허용범위시간계산을 위한 값이 없습니다.");
                        return false;
                    }
                    
                    // Leave window: from end_time minus out_smin to end_time plus out_emin, on
                    // today's date. With end_time 10:50, out_smin 10 and out_emin 20, the window
                    // is 10:40 to 11:10.
                    long startMinute = Integer.parseInt(mLectureItem.out_smin)*60*1000;
                    long endMinute   = Integer.parseInt(mLectureItem.out_emin)*60*1000;

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // end_time is read as "HH:mm" by splitting on the colon. A value without a
                    // colon throws, and the catch below keeps check set to true.
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                    cal.set(Calendar.SECOND, 0);

                    startDate = new Date(cal.getTimeInMillis()-startMinute);
                    endDate   = new Date(cal.getTimeInMillis()+endMinute);
                } else if (mAttendType == 2) {
                    // 지각인 경우 체크
                    long startMinute = Integer.parseInt(mLectureItem.attend_smin)*60*1000;
                    // Late window: from start_time minus attend_smin to end_time plus attend_emin.
                    // Start 09:00 with 10 minutes and end 10:50 with 5 minutes gives 08:50 to
                    // 10:55.
                    long endMinute   = Integer.parseInt(mLectureItem.attend_emin)*60*1000;

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date());
                    cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
                    cal1.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
                    cal1.set(Calendar.SECOND, 0);

                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(new Date());
                    cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                    cal2.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                    cal2.set(Calendar.SECOND, 0);

                    startDate = new Date(cal1.getTimeInMillis()-startMinute);
                    endDate   = new Date(cal2.getTimeInMillis()+endMinute);
                } else {
                    // 정상 출결 시도인 경우 체크
                    long startMinute = Integer.parseInt(mLectureItem.attend_smin)*60*1000;
                    // 숫자 형식 검증 (형식 오류 시 예외 처리로 넘어감)
                    Integer.parseInt(mLectureItem.attend_emin);
                    Integer.parseInt(mLectureItem.later_min);

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date());
                    cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.start_time.split(":")[0]));
                    cal1.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.start_time.split(":")[1]));
                    cal1.set(Calendar.SECOND, 0);

                    // For a normal attempt the window opens attend_smin minutes before start_time;
                    // 09:00 with 10 gives 08:50.
                    startDate = new Date(cal1.getTimeInMillis()-startMinute);

                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(new Date());
                    cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mLectureItem.end_time.split(":")[0]));
                    cal2.set(Calendar.MINUTE, Integer.parseInt(mLectureItem.end_time.split(":")[1]));
                    cal2.set(Calendar.SECOND, 0);

                    // The normal window closes out_emin minutes after end_time, or exactly at
                    // end_time when out_emin is empty. attend_emin is not used for this bound; end
                    // 10:50 with out_emin 15 gives 11:05.
                    long extenstionLeaveMinute  = (TextUtils.isEmpty(mLectureItem.out_emin) ? 0 : Integer.parseInt(mLectureItem.out_emin))*60*1000;

                    endDate   = new Date(cal2.getTimeInMillis()+extenstionLeaveMinute);
                }
                
                Date currentDate = new Date();

                // This formatter is used only for the log lines below.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                // before and after are strict comparisons, so a current time exactly equal to
                // either bound counts as inside the window.
                if (currentDate.before(startDate) || currentDate.after(endDate)) {
                    check = false;
                    ULog.i("현재 시간이 강좌의 출석허용 범위 밖에 있음, "+sdf.format(startDate)+" ~ "+sdf.format(endDate)+" 안에 있어야함");
                } else {
                    ULog.i("현재 시간이 강좌의 출석허용 범위 안에 있음, "+sdf.format(startDate)+" ~ "+sdf.format(endDate));
                }
            } catch (Exception e) {
                // Any parse or split failure ends here. check keeps its initial true, so the
                // attempt goes on.
                ULog.e("[오류] 날짜 데이터 비교 실패 : "+e.getMessage());
            }
        }

        return check;
    }

    /**
     * 출석자 서버 전송
     */
    private synchronized void requestAttending (final int scanResult, final FoundBluetoothDevices foundBluetoothDevices)  {
        // Posts one attendance request with the beacon data. Result 0 is a failure: token or phone
        // errors clear the stored user and restart registration, and other codes show a failure
        // popup. Result 1 goes to completeAttendProcessing, and result 2 shows the server's
        // failure message. An empty body or any other result value shows nothing. A network error
        // leads to the time-server check while a network is present, or to an error popup when
        // offline.
        final String universityUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();

        StringRequest request = new StringRequest(Request.Method.POST, universityUrl+"/sacApp2/attendCheck.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ULog.i("responseAttending : "+response.toString());
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);

                        // Result values outside 0 to 2 match no case, so the progress scene stays
                        // on screen.
                        switch (obj.optInt("result")) {
                            case 0:
                                // 실패

                                String errorstring = obj.optString("value");
                                // Result 0 with an empty value shows nothing.
                                if (!TextUtils.isEmpty(errorstring)) {
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errorstring) || "error.api.incorrect_phone".equalsIgnoreCase(errorstring)) {
                                        dismiss();
                                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(errorstring, getContext()), Toast.LENGTH_SHORT).show();
                                        UserInformation.getInstance(getContext()).clearData();
                                        Intent sigupIntent = new Intent(getContext(), RegistStudActivity.class);
                                        // NEW_TASK together with CLEAR_TASK empties the back
                                        // stack, so registration becomes the only screen. mContext
                                        // must be an Activity for the cast on the next line.
                                        sigupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(sigupIntent);
                                        ((Activity)mContext).finish();
                                    } else {
                                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), CommonUtil.getResultMsgResFromResultString(errorstring, getContext()), null);
                                    }
                                }
                                break;
                            case 1:
                                // 출석 성공

                                String attendCode    = obj.optString("value");
                                int attendType       = obj.optInt("attend_type");
                                String attendTime    = obj.optString("attend_time");
                                JSONArray resultList = obj.optJSONArray("attend_result_list");

                                // The server's attend_type, not the requested mAttendType, decides
                                // the icon and text shown.
                                completeAttendProcessing(attendType, attendCode, attendTime, resultList);

                                break;
                            case 2:
                                // 출석 실패
                                String errorCode = obj.optString("value");

                                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), CommonUtil.getResultMsgResFromResultString(errorCode, getContext()), null);
                                break;
                        }
                    }
                } catch (Exception e) {
                    showErrorResponse(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ULog.e("출석 네트워크 에러 : "+error.getMessage());
                // Only an active network counts as "server unreachable". In that case the time
                // server is asked for a timestamp, so that the failure log does not depend on the
                // device clock.
                if (isNetworkAvailable()) {
                    ULog.e("network available");
                    String checkTimeServerUrl = "http://timecheck.example/api/ucheck/date/get.do";
                    checkNetworkAreAlive(checkTimeServerUrl, foundBluetoothDevices);
                } else {
                    showErrorResponse("network not available");
                }
            }
        }) {
            // Volley calls this to build the POST form body. The memo, the lecture identifiers,
            // the token, device state and the found beacon's fields are all sent as strings.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                String key = "";
                // A found beacon makes the memo the AES encryption of mMemo, using key and IV
                // material from IntroInformation, then hex-encoded. Other scan results send a
                // fixed marker.
                if (scanResult == BluetoothHelper.SCAN_FOUND) {
                    try {
                        Key secretKey = AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8")));
                        ByteArrayOutputStream outAr = new ByteArrayOutputStream();
                        AESHelper.encrypt(secretKey, new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8")), mMemo.getBytes(Charset.forName("UTF-8")), outAr);

                        // Guava's base16 writes two uppercase hex characters per byte, so 16 bytes
                        // of cipher output become 32 characters.
                        key = BaseEncoding.base16().encode(outAr.toByteArray());
                        outAr.close();
                    } catch (Exception e) {
                        key = "1234567890abcdefghij";
                    }
                } else {
                    key = "LocationCheckFail";
                }

                params.put("lno", String.valueOf(mLectureItem.lecture_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("cno", String.valueOf(mLectureItem.class_no));
                params.put("memo", key);
                params.put("room_cd", mLectureItem.room_cd);
                params.put("lecture_week", String.valueOf(mLectureItem.cur_week));
                params.put("attend_request_type", String.valueOf(mAttendType));
                params.put("lecture_type", String.valueOf(mLectureItem.lecture_type));
                // Root status is sent as "Y" or "N" on every request.
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                params.put("err_date", "");
                params.put("auth_code", "");

                try {
                    params.put("network_info", CommonUtil.getNetworkInfo(getContext()));
                } catch (Exception e) {
                    ULog.e("failed to found user network info");
                }

                try {
                    if (!TextUtils.isEmpty(mLectureItem.ap_type)) {
                        params.put("ap_type", mLectureItem.ap_type == null ? "" : mLectureItem.ap_type);

                        String localName = foundBluetoothDevices.localName;
                        params.put("local_name", localName == null ? "" : localName);

                        String rssi = foundBluetoothDevices.rssi;
                        params.put("rssi", rssi == null ? "" : rssi);

                        // txPowerLv is numeric and is sent through String.valueOf, so it is never
                        // missing from the form.
                        params.put("tx_power", String.valueOf(foundBluetoothDevices.txPowerLv));

                        if (!TextUtils.isEmpty(mLectureItem.ap_type) && mLectureItem.ap_type.equalsIgnoreCase("B")) {
                            String beconLife = foundBluetoothDevices.batteryLife;
                            params.put("bc_battery_life", beconLife == null ? "-1" : beconLife);
                        } else {
                            params.put("bc_battery_life", "-1");    // 장비 에러값인 -1로 보냄
                        }


                        // The same MAC, UUID, major and minor values are sent under either the 40
                        // or the 30 names. The 40 names are used when the device has Bluetooth LE
                        // or ap_type is "B", so a request carries only one of the two sets.
                        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mLectureItem.ap_type.equalsIgnoreCase("B")) {
                            String bmac = foundBluetoothDevices.bluetoothMac;
                            params.put("bc_maddr40", bmac == null ? "" : bmac);

                            String uuid = foundBluetoothDevices.uuid;
                            params.put("bc_uuid40", uuid == null ? "" : uuid);

                            params.put("bc_major40", String.valueOf(foundBluetoothDevices.major));
                            params.put("bc_minor40", String.valueOf(foundBluetoothDevices.minor));
                        } else {
                            String bmac = foundBluetoothDevices.bluetoothMac;
                            params.put("bc_maddr30", bmac == null ? "" : bmac);

                            String uuid = foundBluetoothDevices.uuid;
                            params.put("bc_uuid30", uuid == null ? "" : uuid);

                            params.put("bc_major30", String.valueOf(foundBluetoothDevices.major));
                            params.put("bc_minor30", String.valueOf(foundBluetoothDevices.minor));
                        }

                        // 불일치 N, 일치 Y, 인식된 장비의 정보 없는 경우는 U
                        String isCorrectMAC = "U";
                        // Stays "U" unless the target MAC list has entries and the found device
                        // has both a MAC and a name. It is then "Y" when the MAC is in the list or
                        // the name starts with "P_", and "N" otherwise. A found name "P_x" with an
                        // unlisted MAC gives "Y".
                        if (mScanTargetMacAddressArray != null && mScanTargetMacAddressArray.size() > 0 && !TextUtils.isEmpty(foundBluetoothDevices.bluetoothMac) && !TextUtils.isEmpty(foundBluetoothDevices.localName)) {

                            if (mScanTargetMacAddressArray.contains(foundBluetoothDevices.bluetoothMac) || foundBluetoothDevices.localName.startsWith("P_")) {
                                isCorrectMAC = "Y";
                            } else {
                                isCorrectMAC = "N";
                            }
                        }

                        params.put("is_correct_mac", isCorrectMAC);
                    }
                } catch (Exception e) {
                    // An exception here, for example a null foundBluetoothDevices, only logs. The
                    // parameters added so far are still returned and sent.
                    ULog.e("[오류] 파라메터 오류 : "+e.getMessage());
                }

                return params;
            }
        };

        // The retry policy and the request queue come from BaseRequestableDialog.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * 에러 출결 결과 처리
     */
    private void showErrorResponse (String errorMessage) {
        // Shared network failure popup: the error text is appended after "ErrorCode : " under the
        // localised network error message.
        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_attendance) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.network_error)+"\nErrorCode : "+errorMessage, null);
    }

    /**
     * 네트워크 사용 가능 여부 체크
     * @return isAvailable
     */
    private boolean isNetworkAvailable() {
        // Reports only whether an active network is connected or connecting, not whether the
        // server answers. checkNetworkAreAlive covers the second question.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * 네트워크 사용이 가능한 경우 실제 서버와 통신이 가능한지 체크
     */
    private void checkNetworkAreAlive (final String checkTimeServerUrl, final FoundBluetoothDevices foundBluetoothDevices) {
        // Sends a GET to the time server. It proceeds only when the body parses as JSON with
        // result 1 and a non-empty value, which is taken as a yyyyMMddHHmmss server time and
        // passed to makeReverseAttendData. Every other reply shows an error popup, except an empty
        // body, which shows nothing.
        ULog.e("checkNetworkAreAlive 확인 개시");
        // An empty URL returns without a popup, which leaves the progress scene showing.
        if (TextUtils.isEmpty(checkTimeServerUrl)) return;

        StringRequest request = new StringRequest(Request.Method.GET, checkTimeServerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty response body falls through with no popup.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.optInt("result") != 1) {
                            showErrorResponse("not in time");
                        } else {
                            String date = obj.optString("value");
                            ULog.e("체크 서버 정상 응답 : "+checkTimeServerUrl);
                            if (!TextUtils.isEmpty(date)) {
                                ULog.e("수신된 서버 시간 : "+date);
                                makeReverseAttendData(foundBluetoothDevices, date);
                            } else {
                                showErrorResponse("not in time");
                            }
                        }
                    } catch (Exception e) {
                        showErrorResponse(e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LCK","체크서버 오류 응답 onErrorResponse "+error.getMessage());
                showErrorResponse(error.getMessage());
            }
        }) {
            // A GET sends no body, so the university code goes into the query string.
            @Override
            public String getUrl() {
                return super.getUrl() + "?university_code=" + Uri.encode(getParams().get("university_code"));
            }

            @Override
            protected Map<String, String> getParams() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    String univ_code = UniversityInformation.getInstance(getContext()).getUniversityCode();
                    // An empty university code is replaced by "unknown", so the query parameter is
                    // always present.
                    params.put("university_code", TextUtils.isEmpty(univ_code) ? "unknown" : univ_code);
                    return params;
                } catch (Exception e) {
                    return new HashMap<>();
                }
            }
        };

        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * 서버 시간을 표시하고, 사용자 확인 후 출석 실패 로그를 기록한다.
     */
    private void makeReverseAttendData (final FoundBluetoothDevices foundBluetoothDevices, final String date) {
        // Shows the lecture name and the server time as "yyyy-MM-dd HH:mm:ss" in a non-cancelable
        // alert. Confirming writes the encrypted failure log and shows a gray check or a red cross
        // depending on whether it was saved. Cancelling closes the whole dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getContext().getString(R.string.dialog_tag));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            // A string that SimpleDateFormat cannot parse throws ParseException, which the catch
            // below turns into an error popup without showing the alert.
            Date retDate = sdf.parse(date);
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");

            String curriculumString = mLectureItem.curriculum_nm;
            String dateString = sdf.format(retDate);

            builder.setMessage(String.format(getContext().getString(R.string.attendance_log_save_dialog_default_message), curriculumString+"\n"+dateString));
            builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // writeLog runs on the main thread inside the click handler, and the SQLite
                    // insert happens there too.
                    if (writeLog(foundBluetoothDevices, date)) {
                        ULog.i("출석체크 실패시 로그 기록 성공");

                        // The raw 14-digit date is passed on, and setPopupData reformats it for
                        // display.
                        setPopupData(R.drawable.check_gray, mLectureItem.curriculum_nm, getContext().getString(R.string.attendance_log_saved) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.attendance_log_save_complete), date);
                    } else {
                        ULog.e("[오류] 출석체크 실패시 로그 기록 실패");

                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.attendance_log_saved_failed) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.attendance_log_save_failed), date);
                    }
                }
            });
            builder.setNegativeButton(getContext().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });

            builder.show();
        } catch (Exception e) {
            ULog.e ("failed to parse date : "+e.getMessage());
            showErrorResponse(e.getMessage());
        }
    }

    /**
     * 결과창에 데이터를 셋팅하며, 결과 내용을 콜백으로 보낸다.
     */
    private void setPopupData (int resIcon, String lectureName, String stateText, String message, String attendDate) {
        // Shared renderer for every non-success result. It swaps to the result scene and shows the
        // icon, lecture, state and message. A given attendDate is parsed as yyyyMMddHHmmss, and
        // "unknown" is shown if parsing fails; with no date the current device time is shown.
        mProgressSceneLL.setVisibility(View.GONE);
        mResultSceneLL.setVisibility(View.VISIBLE);

        mResultIconIv.setImageResource(resIcon);


        // set lecture name
        mLectureNameTv.setText(lectureName);


        // set state and message
        mAttendStateTv.setText(stateText);
        mAttendResultMsgTv.setText("\n"+message);

        if (!TextUtils.isEmpty(attendDate)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = sdf.parse(attendDate);

                sdf.applyPattern("yyyy-MM-dd HH:mm:ss");

                attendDate = sdf.format(date);

                mAttendTimeTv.setText(attendDate);
            } catch (Exception e) {
                mAttendTimeTv.setText("unknown");
            }
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            mAttendTimeTv.setText(sdf.format(new Date()));
        }


        if (mListener != null) {
            // Always reports -1 as the result code, which separates these outcomes from server
            // results that carry attend_type.
            mListener.onAttendResult(-1, lectureName+stateText+message);
        }
    }

    /**
     * Created once and reused while it exists. mBluetoothType must already be set by
     * procTerminalType, because the callback is built from it.
     */
    private void initCallBack () {
        if (mBluetoothCallBack == null) {
            mBluetoothCallBack = new BluetoothHelper.BluetoothScanCallback(mBluetoothType, mBluetoothHelper.getCurrentlyConnected(), getContext());
        }
    }

    /**
     * The scan is the only step that leaves the main thread. The execute arguments are not read by
     * doInBackground.
     */
    private void procSearchBeacon () {
        // set sound mode
        setVibrateMode();

        // start bluetooth thread task
        new BeaconDiscoveryTask(mBluetoothCallBack).execute(0, 0, 0);
    }

    /**
     * 출결 AP 타입에 대한 체크
     */
    private void procTerminalType () throws Exception {
        // Chooses the scan type and targets from ap_type. "D" uses the device's own Bluetooth type
        // with both lists. "B" and "S" need LE support and reject devices of type NORMAL. "P"
        // forces classic scanning and needs a MAC list. Any other value throws. The exception
        // messages reach the user through doAttendancing's message 4.
        String apType = mLectureItem.ap_type;

        BluetoothHelper.BluetoothType retBluetoothType = BluetoothHelper.getInstance().getBluetoothDeviceType(getContext());

        if (TextUtils.isEmpty(apType)) {
            throw new Exception(getContext().getString(R.string.error_no_terminal_type));
        } else if ("D".equalsIgnoreCase(apType)) {
            mBluetoothType = retBluetoothType;

            if (mLectureItem.local_name != null && mLectureItem.local_name.size() > 0) {
                mScanTargetLocalNameArray.addAll(mLectureItem.local_name);
            }

            if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
            }
        } else if ("B".equalsIgnoreCase(apType) || "S".equalsIgnoreCase(apType)) {
            /**
             * 이 조건일 경우 블루투스 LE 로 연결해야 한다.
             */
            if (retBluetoothType == BluetoothHelper.BluetoothType.NORMAL) {
                throw new Exception(getContext().getString(R.string.attendance_check_not_support_with_old_devices));
            } else {
                mBluetoothType = retBluetoothType;

                if (mLectureItem.local_name != null && mLectureItem.local_name.size() > 0) {
                    mScanTargetLocalNameArray.addAll(mLectureItem.local_name);
                }

                if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                    mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
                }
            }
        } else if ("P".equalsIgnoreCase(apType)) {
            // For "P" the device's own type is ignored and classic discovery is always used.
            mBluetoothType = BluetoothHelper.BluetoothType.NORMAL;

            if (mLectureItem.b_maddr != null && mLectureItem.b_maddr.size() > 0) {
                mScanTargetMacAddressArray.addAll(mLectureItem.b_maddr);
            } else {
                throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
            }
        } else {
            throw new Exception(getContext().getString(R.string.error_unknown_terminal_type));
        }
    }

    /**
     * 출석시도 로그 기록
     */
    private boolean writeLog (FoundBluetoothDevices foundBluetoothDevices, String date) {
        // Builds an AttendanceLog from the lecture, the student and the beacon data, serialises it
        // with Java serialization, and AES-encrypts the bytes. The result is stored as base64 text
        // in log.sqlite. It returns true only after the insert succeeds; an encryption failure or
        // an SQLite error returns false.
        ULog.i("출석 로그 기록 개시.");

        boolean isRecord = false;

        UserInformation userInfo = UserInformation.getInstance(getContext());

        AttendanceLog log = new AttendanceLog();

        log.lecture_no = mLectureItem.lecture_no;
        log.class_no   = mLectureItem.class_no;
        log.attend_request_type = mAttendType;

        log.lecture_type = mLectureItem.lecture_type;
        log.lecture_week = mLectureItem.cur_week;

        log.student_no = userInfo.getsNumber();
        log.date         = date;
        log.curriculum_nm = mLectureItem.curriculum_nm;
        log.room_cd      = mLectureItem.room_cd;
        log.room_nm      = mLectureItem.room_nm;

        try {
            // Beacon fields are filled only when ap_type is present. An exception stops filling,
            // and the partly filled log is still written.
            if (!TextUtils.isEmpty(mLectureItem.ap_type)) {
                log.ap_type = mLectureItem.ap_type;

                String localName = foundBluetoothDevices.localName;
                log.local_name = localName == null ? "" : localName;

                String rssi = foundBluetoothDevices.rssi;
                log.rssi = rssi == null ? "" : rssi;

                log.tx_power = String.valueOf(foundBluetoothDevices.txPowerLv);

                if (!TextUtils.isEmpty(mLectureItem.ap_type) && mLectureItem.ap_type.equalsIgnoreCase("B")) {
                    String beconLife = foundBluetoothDevices.batteryLife;
                    log.bc_battery_life = beconLife == null ? "-1" : beconLife;
                } else {
                    log.bc_battery_life = "-1"; // 장비 에러값인 -1
                }

                // Same choice between the 40 and 30 fields as in the request parameters, so log
                // and request agree for one device.
                if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mLectureItem.ap_type.equalsIgnoreCase("B")) {
                    String bmac = foundBluetoothDevices.bluetoothMac;
                    log.bc_maddr40 = bmac == null ? "" : bmac;

                    String uuid = foundBluetoothDevices.uuid;
                    log.bc_uuid40 = uuid == null ? "" : uuid;

                    log.bc_major40 = String.valueOf(foundBluetoothDevices.major);
                    log.bc_minor40 = String.valueOf(foundBluetoothDevices.minor);
                } else {
                    String bmac = foundBluetoothDevices.bluetoothMac;
                    log.bc_maddr30 = bmac == null ? "" : bmac;

                    String uuid = foundBluetoothDevices.uuid;
                    log.bc_uuid30 = uuid == null ? "" : uuid;

                    log.bc_major30 = String.valueOf(foundBluetoothDevices.major);
                    log.bc_minor30 = String.valueOf(foundBluetoothDevices.minor);
                }

                // 불일치 N, 일치 Y, 인식된 장비의 정보 없는 경우는 U
                String isCorrectMAC = "U";
                if (mScanTargetMacAddressArray != null && mScanTargetMacAddressArray.size() > 0 && !TextUtils.isEmpty(foundBluetoothDevices.bluetoothMac) && !TextUtils.isEmpty(foundBluetoothDevices.localName)) {

                    if (mScanTargetMacAddressArray.contains(foundBluetoothDevices.bluetoothMac) || foundBluetoothDevices.localName.startsWith("P_")) {
                        isCorrectMAC = "Y";
                    } else {
                        isCorrectMAC = "N";
                    }
                }

                log.isCorrectMAC = isCorrectMAC;

                log.is_rooted = RootUtil.isDeviceRooted() ? "Y" : "N";
            }
        } catch (Exception e) {
            ULog.e("[오류] 파라메터 오류 : "+e.getMessage());
        }

        // writeObject needs AttendanceLog to be Serializable. An IOException is swallowed, and
        // encryption then goes on with whatever bytes were written.
        ByteArrayOutputStream outAr1 = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(outAr1);
            out.writeObject(log);
            out.close();
        } catch (IOException e) {}

        // The key comes from makeHashKey over getIntroImage, which is different key material from
        // the memo encryption in requestAttending. Only the IV source is the same.
        Key secretKey = AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
        String iv = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));

        ByteArrayOutputStream outAr = new ByteArrayOutputStream();

        // When encrypt reports failure nothing is stored and the method returns false.
        boolean isOK = AESHelper.encrypt(secretKey, iv, outAr1.toByteArray(), outAr);

        if (isOK) {
            final String encodeLog = BaseEncoding.base64().encode(outAr.toByteArray());

            if (!TextUtils.isEmpty(encodeLog)) {
                try {
                    // The database version is read from a string resource, and the helper manages
                    // the file named log.sqlite.
                    AttendFailedLogSQLiteHelper helper = new AttendFailedLogSQLiteHelper(getContext(), "log.sqlite", null, Integer.parseInt(getContext().getString(R.string.log_db_version)));

                    SQLiteDatabase db = helper.getWritableDatabase();

                    helper.insertLog(db, encodeLog);

                    db.close();
                    helper.close();

                    ULog.i("출석 실패 로그 기록 성공");
                    isRecord = true;
                } catch (SQLiteException e) {
                    ULog.e("[오류] 출석 실패 로그 기록 실패");
                    isRecord = false;
                } finally {
                    // 메모리 해제
                    try {
                        outAr1.close();
                        outAr.close();
                    } catch (Exception e) {}
                }
            }
        }

        return isRecord;
    }

    /**
     * Receives results for the host screen. onAttendResult gets -1 from setPopupData or the
     * server's attend_type from completeAttendProcessing, while onAttendProcFinish is called only
     * after a server success.
     */
    public interface OnAttendResultListener {
        void onAttendResult (int resultCode, String message);
        void onAttendProcFinish (int lectureNo, int requestType, int attendResult, int classNo, int week);
    }

    /**
     * 비컨디바이스 필터링 수행 작업
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Pair<Integer, FoundBluetoothDevices>> {

        /**
         * The scan callback whose type picks the scan branch and whose receivers or LE callbacks
         * are passed to BluetoothHelper.
         */
        private BluetoothHelper.BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask (BluetoothHelper.BluetoothScanCallback callback) {
            mCallBack = callback;
        }

        /**
         * Runs on a worker thread and blocks in scanBluetoothDevice until it returns a pair of
         * scan code and found device. Every branch cancels discovery after the scan returns. A
         * type matching none of the cases returns null.
         */
        @Override
        protected Pair<Integer, FoundBluetoothDevices> doInBackground(Integer... n) {

            Pair<Integer, FoundBluetoothDevices> retData = null;

            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("클래식 블루투스 타입");
                    // 클래식 블루투스 검색 관련 브로드캐스트 등록하기
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                    IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    intent.addAction(BluetoothDevice.ACTION_UUID);
                    intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                    // Classic discovery reports devices through broadcasts, so the receiver is
                    // registered before scanning starts. Only dismiss unregisters it, and only for
                    // the NORMAL type.
                    getContext().registerReceiver(mBluetoothCallBack.getBroadcastReceiver(), intent);

                    retData = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray);

                    // 검색 중지
                    mBluetoothHelper.cancelDiscovery();

                    break;
                case BLE:
                    ULog.i("BLE 블루투스 타입");
                    // BLE and NEW_BLE use the same target lists and differ only in which of the
                    // callback's LE scan objects is passed to the scan and then to
                    // cancelDiscovery.
                    retData = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray, mCallBack.getLeScanCallback());

                    // 검색 중지
                    mBluetoothHelper.cancelDiscovery(mCallBack.getLeScanCallback());
                    break;
                case NEW_BLE:
                    ULog.i("NEW_BLE 블루투스 타입");
                    retData = mBluetoothHelper.scanBluetoothDevice(mScanTargetLocalNameArray, mScanTargetMacAddressArray, mCallBack.getScanCallback());

                    // 검색 중지
                    mBluetoothHelper.cancelDiscovery(mCallBack.getScanCallback());
                    break;
            }

            return retData;
        }

        /**
         * Runs on the main thread. The pair's first value becomes the message code and the second
         * its payload. A null result is only logged and leaves the progress scene showing.
         */
        @Override
        protected void onPostExecute(Pair<Integer, FoundBluetoothDevices> retData) {
            super.onPostExecute(retData);

            if (retData != null) {
                mBeaconResultHandler.sendMessage(Message.obtain(mBeaconResultHandler, retData.first, retData.second));
            } else {
                ULog.e("[오류] 수신한 foundBluetoothDevices 데이터가 없습니다.");
            }

        }
    }

    /**
     * 비컨 스캔 결과 처리 핸들러
     */
    final Handler mBeaconResultHandler = new Handler() {
        // A Handler created without a Looper binds to the looper of the thread that creates it.
        // The dialog is built on the main thread, so messages here can safely touch views.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // The found device travels in msg.obj and must be a FoundBluetoothDevices, or the
                // request is skipped with only a log line.
                case BluetoothHelper.SCAN_FOUND:
                    ULog.i("비컨 인식 성공, 서버 등록 시도");
                    // 비컨 지정된 대상 발견
                    if (msg.obj != null && msg.obj instanceof FoundBluetoothDevices) {
                        requestAttending(msg.what, (FoundBluetoothDevices) msg.obj);
                    } else {
                        ULog.e("[오류] 가져온 비컨 정보값이 없습니다.");
                    }
                    break;
                // setCancelable(true) lets the back key close the result for this and the next two
                // outcomes.
                case BluetoothHelper.SCAN_BLUETOOTH_OFF:
                    // 블루투스 OFF 상태
                    setCancelable(true);
                    setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_search_bluetooth_offline) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.check_is_bluetooth_on), null);
                    break;
                case BluetoothHelper.SCAN_FAILED:
                    // 블루투스 검색 실패
                    setCancelable(true);
                    setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_search_bluetooth_failed) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.check_is_bluetooth_ok), null);
                    break;
                // When more than two devices are bonded, their list is appended to the message.
                // With three bonded devices all three are listed, while with two the room check
                // message is shown.
                case BluetoothHelper.SCAN_TIMEOUT:
                    // 제한 시간 안에 유효한 비컨을 찾지 못한 경우
                    // 페어링된 장치가 2개를 초과하면 장치 리스트를 함께 노출하기

                    setCancelable(true);
                    List<String> pairedDevices = mBluetoothHelper.getBondedBluetoothInfo();

                    if (pairedDevices.size() > 2) {
                        StringBuilder sb = new StringBuilder("\n\n");
                        sb.append(getContext().getString(R.string.check_bluetooth_devices_count)+"\n\n");
                        for (String device : pairedDevices) {
                            sb.append(device+"\n");
                        }

                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.check_bluetooth_devices_list)+sb.toString(), null);
                    } else {
                        setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_failed_to_search_valid_beacon_in_timeout) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.check_is_valid_room), null);
                    }
                    break;
                // Posted by doAttendancing when a step throws. The switch compiles only because no
                // BluetoothHelper scan code equals 4, since duplicate case labels are a compile
                // error.
                case 4:
                    // 에러가 발생한 경우 메시지 출력
                    if (msg.obj instanceof String) {
                        String errMs = (String) msg.obj;
                        if (!TextUtils.isEmpty(errMs)) {
                            // The state line begins with a newline, unlike the other popups, which
                            // put the title after the message.
                            setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, "\n"+getContext().getString(R.string.error_failed_to_attendance), errMs, null);
                        } else {
                            // An exception with no message closes the dialog instead of showing an
                            // empty error.
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Stops fingerprint listening and unregisters the classic discovery receiver, which was
     * registered only for the NORMAL type. It then drops the callback so a later initCallBack
     * builds a new one. Unregistering a receiver that was never registered throws, which the catch
     * absorbs, for example when the dialog closes before the scan task runs.
     */
    @Override
    public void dismiss() {
        // 지문센서 리스닝 중지 (리스너를 먼저 등록한 경우에도)
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
        if (mBluetoothCallBack != null) {
            if (mBluetoothType == BluetoothHelper.BluetoothType.NORMAL) {
                // 일반형 블루투스 브로드캐스트 리시버 해제
                try {
                    getContext().unregisterReceiver(mBluetoothCallBack.getBroadcastReceiver());
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    ULog.e("[오류] 클래식 브로드캐스트 리시버가 이미 등록해제되었다.");
                }
            }
            mBluetoothCallBack = null;
        }

        super.dismiss();
    }

    /**
     * Handles only the start message from init. msg.obj must be a non-null Boolean, because it is
     * unboxed directly.
     */
    final Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 출석 가능 시간(단말 현재시간) 체크 후 콜백으로 처리된다.
            boolean isStart = (Boolean) msg.obj;

            if (isStart) {
                // 지문 인증이 필요한지 확인한 뒤 출석요청 시작하기
                String isNeedFingerPrint = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
                ULog.e ("needFingerPrintYn : "+isNeedFingerPrint);
                if (!TextUtils.isEmpty(isNeedFingerPrint) && isNeedFingerPrint.equalsIgnoreCase("Y")) {
                    ULog.e ("지문 인증 필요.");
                    doFingerprintCheck();
                } else {
                    ULog.e ("지문 인증 여부 정보가 없거나 지문 인증을 하지 않도록 설정되어 있음.");
                    doAttendancing();
                }
            } else {
                // A current time outside the computed window ends the attempt here, before any
                // fingerprint or scan step.
                setPopupData(R.drawable.x_red, mLectureItem.curriculum_nm, getContext().getString(R.string.error_not_in_lecture_time_range_tag) + "\n" + (TextUtils.isEmpty(mTitle) ? "" : "("+mTitle+")"), getContext().getString(R.string.error_not_in_lecture_time_range_message), null);
            }
        }
    };
}
