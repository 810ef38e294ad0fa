/*
 * Decides where the app goes at launch. When an NFC tag intent starts it, the tag's MAC, data and
 * NDEF type are read and handed to the NFC attendance screen, and this activity finishes at once.
 * Otherwise every onResume turns Bluetooth on. On Android 6.0 and later it then checks the
 * location providers and runtime permissions, showing a dialog or a permission panel when one is
 * missing. Once all checks pass, initProcFinished routes the user once: it seeds default
 * university data, sends unregistered users to registration, or posts a token refresh. The
 * refresh's Volley callbacks report to mInitHandler by message code, which leads to the
 * fingerprint check, home, re-registration or an error dialog.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_gangdong.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 앱 초기화 화면
 * 조건에 따른 화면 분기 처리를 위해 해당화면으로 진입함
 *
 *
 *
 * NFC 처리방식에 대한 설명
 * 1. NFC 수신 -> 이 Activity가 실행됨
 * 2. NFC 정보(MAC, 태그 데이터, 타입)를 추출함.
 * 3. NFCAttendanceActivity 로 이동.
 */
public class IntroActivity extends BaseFragmentActivity{

    /**
     * Set to this activity in onCreate. Dialogs, toasts and handler cases use it, so it must be
     * assigned before any of them run.
     */
    private Context mContext;

    private RelativeLayout mSplashRL;
    private LinearLayout mRuntimePermissionLL;
    private Button mRuntimePermissionDemandBtn;

    /**
     * Tags the runtime permission request so that onRequestPermissionsResult acts only on its own
     * result.
     */
    private final int PERMISSION_REQ_CODE = 1818;
    /**
     * Becomes true on the first handled permission result. After that, later results and
     * demandPermission are both ignored, so the system dialog is asked for at most once per
     * activity instance.
     */
    private boolean mCheckPermission;

    /**
     * checkIfAlreadyhavePermission returns true only when all four of these are granted, and
     * demandPermission requests them together.
     */
    private String[] mNeedPermission = {
            Manifest.permission.ACCESS_COARSE_LOCATION, //위치정보
            Manifest.permission.READ_EXTERNAL_STORAGE, //저장장치
            Manifest.permission.WRITE_EXTERNAL_STORAGE, //저장장치
            Manifest.permission.READ_PHONE_STATE //기기상태
    };

    /**
     * Created in onCreate and stopped in onDestroy. Only the token refresh request goes through
     * it.
     */
    protected RequestQueue mRequestQueue;
    /**
     * Times out after SOCKET_TIMEOUT ms with zero retries, so one slow or failed attempt goes
     * straight to the error listener and message 4.
     */
    protected RetryPolicy mPolicy;
    /**
     * Never reset, so it stays true for the life of this instance. A new launch builds a new
     * instance where it starts false.
     */
    private boolean mInitProcStarted;
    protected final int SOCKET_TIMEOUT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentFromOutside = getIntent();
        String intentAction = intentFromOutside.getAction();

        // All three NFC discovery actions are handled alike. The tag is read here and the activity
        // finishes without setting its layout.
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intentAction)||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(intentAction)||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(intentAction)){
            //NFC를 통한 실행
            String nfcMac = CommonUtil.getNfcMAC(getIntent());
            ULog.e("NFC에 의한 실행, MAC : " + nfcMac);
            Tag tagFromIntent = intentFromOutside.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String nfcData = CommonUtil.getNfcTag(intentFromOutside, tagFromIntent);
            ULog.e("TAG 데이터 : " + nfcData);
            Intent intentToNfcActivity = new Intent(getContext(), NFCAttendanceActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an NFC attendance screen that is already
            // running and hands it the new tag, instead of stacking another copy.
            intentToNfcActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentToNfcActivity.putExtra("NFC_MAC", nfcMac);
            intentToNfcActivity.putExtra("NFC_TAG", nfcData);
            // A tag found through TECH or TAG discovery may have no NDEF; it is handed on without a type.
            Ndef ndef = Ndef.get(tagFromIntent);
            intentToNfcActivity.putExtra("NFC_TYPE", ndef == null ? null : ndef.getType());
            startActivity(intentToNfcActivity);
            finish();
        }else{
            ULog.i("통상 실행.");
            setContentView(R.layout.intro);
        }

        // Runs on both paths, including the NFC path where finish has already been called.
        say(getResources().getString(R.string.tts_ucheck_start));

        mContext = this;

        disableDrawer();

        // The queue is built before the isFinishing return below, so onDestroy can stop it on the
        // NFC path as well.
        mRequestQueue = Volley.newRequestQueue(mContext);
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // On the NFC path no layout was set, so the view lookups below would return null and the
        // click listener call would fail. Because finish was called inside onCreate, the system
        // also skips onResume, so the startup checks never run on that path.
        if (isFinishing()) return;
        mSplashRL = (RelativeLayout) findViewById(R.id.splash_intro_rl);
        mRuntimePermissionLL = (LinearLayout) findViewById(R.id.runtime_permission_introduce_ll);
        mRuntimePermissionDemandBtn = (Button) findViewById(R.id.runtime_permission_introduce_btn);
        mRuntimePermissionDemandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demandPermission();
            }
        });

        //앱 실행시 블루투스 상태를 저장해둔다.
        if(BluetoothHelper.getInstance().bluetoothIsEnabled()){
            // The state is captured before onResume turns Bluetooth on. The decline paths use it
            // to switch Bluetooth back off only when it was off at launch.
            Setting.getInstance(this).setLastBluetoothState(true);
        }else{
            Setting.getInstance(this).setLastBluetoothState(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the location settings screen and from the
        // permission dialog, so each check repeats.
        if(startBluetoothCheck()){
            ULog.i("블루투스가 꺼져 있으면 켠다.");
        }else{
            ULog.e("[오류] 블루투스 체크 실패. 블루투스 체크 실패 안내 팝업 출력");
            // Cancelling is disabled, so OK, which finishes, is the only way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(R.string.bluetooth_init_failed));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            if(!isFinishing()){
                builder.show();
            }
            return;
        }

        // Below 6.0 there are no runtime permissions and no location check, so routing starts
        // directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ULog.i("6.0버전 이상이므로 GPS 위치권한도 체크");
            checkGPSStatus();
        }else{
            initProcFinished();
        }
    }

    @Override
    protected void onDestroy() {
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == PERMISSION_REQ_CODE){
            // Only the first result is acted on, and a repeated callback is dropped.
            if(mCheckPermission)return;
            mCheckPermission = true;

            // One denied entry is enough. For example, three granted and one denied shows the
            // toast and finishes the activity.
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(mContext, getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();

                    // Bluetooth is switched off only when it was off at launch, which undoes the
                    // enable done in onResume.
                    if(!Setting.getInstance(mContext).getLastBluetoothState()){
                        BluetoothHelper.getInstance().disableBluetoothAdapter();
                    }

                    finish();
                    return;
                }
            }
            ULog.i("6.0+ 런타임 요청 권한 상태 허용됨 확인");
            initProcFinished();
        }
    }


    /**
     * 권한 요청 여부 체크
     */
    private boolean checkIfAlreadyhavePermission() {
        //권한 요청 검사. Android 6.0 버전 이상 일 때만 진행.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below 6.0, permissions are granted at install time.
            return true;
        }

        int requestResult = 0;
        for(int i=0;i<mNeedPermission.length;i++){
            int result = ContextCompat.checkSelfPermission(this, mNeedPermission[i]);
            if(result == PackageManager.PERMISSION_GRANTED){
                requestResult++;
            }
        }
        // For example, three of four granted gives 3 != 4, so the result is false and
        // checkGPSStatus shows the permission panel.
        return requestResult == mNeedPermission.length;
    }


    /**
     * 초기화 과정들이 모두 끝나면 자동로그인을 위해 홈화면(인증코드 exception handling)으로 이동하거나 등록화면으로 이동함.
     */
    private void initProcFinished(){
        // The permission result and the onResume that follows it both get here; only the first goes on.
        if (mInitProcStarted) return;
        mInitProcStarted = true;
        ULog.i("처리 완료. 홈 화면으로 이동.");

        // The stored Bluetooth MAC is cleared on every normal launch before routing.
        Setting.getInstance(this).setBluetoothMacAddress(null);
        //최초 설치시 대학정보 넣어줌
        
        UniversityInformation universityInformation = UniversityInformation.getInstance(IntroActivity.this);
        String uniCode = universityInformation.getUniversityCode();
        String uniName = universityInformation.getUniversityName();
        String uniURL = universityInformation.getUniversityUrl();
        // If any one of code, name or URL is empty, the university data counts as absent. The
        // store is then cleared and refilled as a whole, so partial data never survives.
        if(TextUtils.isEmpty(uniCode) || TextUtils.isEmpty(uniName) || TextUtils.isEmpty(uniURL)){

            universityInformation.clearData();

            universityInformation.setUniversityCode("SAMPLE");
            universityInformation.setUniversityName("샘플대학교");
            universityInformation.setUniversityEName("SAMPLE University ");
            universityInformation.setUniversityUrl("https://attendance.example/app");
            universityInformation.setFingerprintUseYN("N");
            universityInformation.setUniversityMobileOpenYn("N");
            universityInformation.setUniversityContacts("");
            universityInformation.setHomeUrl("https://attendance.example");
            universityInformation.setAuthcodeUseYN("N");
            universityInformation.setUseKakaoContactsUrl("http://pf.kakao.com/_example");
            universityInformation.setUseKakaoContactsYN("Y");

            // This branch goes straight to the attendance screen, with no checkAuth and no token
            // refresh.
            Intent intentToHome = new Intent(getContext(), AttendanceCheckActivity.class);
            intentToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentToHome);
            finish();
            return;
        }

        //사용자 정보가 있는 경우, 토큰 갱신 API 를 호출하여 토큰을 갱신함.
        if(checkAuth()){//기존 유저 데이터가 있으면 토큰 갱신
            ULog.i("사용자 정보 존재 확인됨. 토큰 갱신 시도.");
            // The outcome arrives later through mInitHandler, and the activity stays open until a
            // handler case finishes it or starts another screen.
            requestRefreshToken(IntroActivity.this);
        }else{//사용자 정보가 저장되어 있지 않으면 학생등록 화면으로 이동.
            ULog.i("사용자 정보 없음, 학생등록 화면으로 이동.");
            startActivity(new Intent(this, RegistStudActivity.class));
            finish();
        }
    }


    /**
     * 런타임권한 요청
     */
    private void demandPermission() {
        // Does nothing below 6.0 or after a result has been handled, so later taps on the panel
        // button have no effect.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!mCheckPermission){
                requestPermissions(mNeedPermission, PERMISSION_REQ_CODE);
            }
        }
    }

    /**
     * GPS, 네트워크위치 상태 체크
     */
    private void checkGPSStatus(){
        ULog.i("문제 단말 여부 : " + CommonUtil.checkDeviceHasGPSIssue());
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Providers are checked only on devices flagged by CommonUtil or on Android 8.0 and later.
        // For example, an unflagged Android 7.0 device skips to the permission check even when
        // location is off.
        boolean needCheck = (CommonUtil.checkDeviceHasGPSIssue() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        // The warning appears only when both the GPS and network providers are off. Either one on
        // is enough to pass.
        if(needCheck && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            openGPSWarningDialog();
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(checkIfAlreadyhavePermission()){
                    initProcFinished();
                }else{
                    // The splash gives way to the permission panel. Its button calls
                    // demandPermission, and the answer arrives in onRequestPermissionsResult.
                    mSplashRL.setVisibility(View.GONE);
                    mRuntimePermissionLL.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * GPS 켜달라는 안내 다이얼로그 출력
     */
    private void openGPSWarningDialog(){
        AlertDialog.Builder gpsDialog = new AlertDialog.Builder(IntroActivity.this);
        gpsDialog.setTitle(getString(R.string.dialog_tag));
        gpsDialog.setMessage(getString(R.string.turnoff_gps_feature));
        gpsDialog.setCancelable(false);

        gpsDialog.setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retry reruns the whole check, and the dialog comes back if both providers are
                // still off.
                checkGPSStatus();
            }
        });

        gpsDialog.setNeutralButton(getString(R.string.pref_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // When the settings screen returns, onResume repeats the Bluetooth and location
                // checks.
                startActivity(gpsOptionsIntent);
            }
        });

        gpsDialog.setNegativeButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Same Bluetooth restore as on a permission denial.
                if(!Setting.getInstance(mContext).getLastBluetoothState()){
                    BluetoothHelper.getInstance().disableBluetoothAdapter();
                }

                finish();
            }
        });

        if(!isFinishing()){
            gpsDialog.show();
        }
    }

    /**
     * 블루투스 이네이블되어 있는지 체크
     */
    private boolean startBluetoothCheck(){
        if (!BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            ULog.i("블루투스 상태가 꺼져있어서 켬.");
            // Returns what enabling reports. False makes onResume show the failure dialog and
            // stop.
            return BluetoothHelper.getInstance().enableBluetoothAdapter();
        }
        return true;
    }

    /**
     * 기존 유저데이터가 있는지 체크
     */
    private boolean checkAuth(){
        UserInformation userInformation = UserInformation.getInstance(this);
        String name = userInformation.getStudentName();
        String token = userInformation.getToken();
        String sNumber = userInformation.getsNumber();

        // True only when name, token and student number are all non-empty.
        return !(TextUtils.isEmpty(name) || TextUtils.isEmpty(token) || TextUtils.isEmpty(sNumber));
    }

    private void checkFingerprint(){
        ULog.i("지문 인증 여부 확인");
        String fingerYN = UniversityInformation.getInstance(getContext()).getFingerprintUseYN();
        // Only Y, in any letter case, requires a fingerprint. Empty, N or any other value goes
        // straight to the attendance screen.
        if(!TextUtils.isEmpty(fingerYN) && fingerYN.equalsIgnoreCase("Y")){
            ULog.e("지문 인증 필요.");
            // Message 3 makes the handler open the fingerprint screen with HOME as the next
            // target.
            mInitHandler.sendEmptyMessage(3);
        } else {
            ULog.e("지문 인증 불필요");
            startActivity(new Intent(IntroActivity.this, AttendanceCheckActivity.class));
            finish();
        }
    }

    /**
     * Codes 0, 1 and 2 are the server's result values passed through: 0 and 2 carry its value
     * string, and 1 means the refresh succeeded. Code 3 opens the fingerprint check, 4 means a
     * network, empty-body or parse failure, and any other code finishes.
     */
    private Handler mInitHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    // The server string is mapped to a message resource for the toast. The
                    // token-invalid string also wipes the stored user and the last update date and
                    // restarts at registration.
                    String resultMsg = (String)msg.obj;
                    if(!TextUtils.isEmpty(resultMsg)){
                        Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(resultMsg, mContext), Toast.LENGTH_SHORT).show();
                        if(resultMsg.equalsIgnoreCase("error.api.tokeninvalid")){
                            ULog.i("토큰 무효, 재로그인 필요");
                            UserInformation.getInstance(mContext).clearData();

                            Setting.getInstance(mContext).setLastUpdateDate(null);

                            Intent intent = new Intent(mContext, RegistStudActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the back stack, this activity
                            // included, so registration becomes the only screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                    break;
                case 1://토큰 갱신 성공
                    //사용자 지문 인증 여부 체크
                    checkFingerprint();
                    break;
                case 2:
                    //코드 무결성 실패
                    final String resultMsgRefresh = (String)msg.obj;
                    if(!TextUtils.isEmpty(resultMsgRefresh)){
                        Toast.makeText(mContext, CommonUtil.getResultMsgResFromResultString(resultMsgRefresh, mContext), Toast.LENGTH_SHORT).show();
                    }
                    // Unlike code 0, this case always finishes, whether a toast was shown or not.
                    finish();
                    break;
                case 3://지문 인식 액티비티 이동
                    Intent intent = new Intent(IntroActivity.this, FingerPrintCheckActivity.class);
                    intent.putExtra("NEXT_ACTIVITY_ID", "HOME");//토큰 갱신 성공, 핑거프린트 체크 후 출석 화면 이동
                    startActivity(intent);
                    finish();
                    break;

                case 4:
                    // Ignore continues to the fingerprint step with the stored user data, Retry
                    // sends the refresh again, and Close finishes.
                    say(getString(R.string.error_cont_ignore));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.error_cont_ignore));
                    builder.setPositiveButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            say(getString(R.string.ignore));
                            checkFingerprint();
                        }
                    });
                    builder.setNeutralButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestRefreshToken(getContext());
                        }
                    });
                    builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            say(getString(R.string.close));
                            finish();
                        }
                    });

                    // No dialog is shown once the activity is finishing.
                    if(!isFinishing()){
                        builder.show();
                    }else{
                        finish();
                    }
                    break;
                default:
                    finish();
                    break;
            }
        }
    };


    /**
     * Posts the stored token, a root flag and the device language as form fields to the refresh
     * path under the university URL.
     */
    private synchronized void requestRefreshToken(final Context context) {
        ULog.e("responseRefreshToken 호출됨");
        String refreshTokenUrl = UniversityInformation.getInstance(context).getUniversityUrl() + "/sacApp2/refreshToken.do";
        StringRequest sr = new StringRequest(Request.Method.POST, refreshTokenUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    ULog.i("responseRefreshToken 수신");
                    if(!TextUtils.isEmpty(response)){
                        JSONObject responseObj = new JSONObject(response);
                        // optInt gives 0 when result is missing or not numeric, so such a reply is
                        // handled as case 0.
                        int result = responseObj.optInt("result");
                        // This is null unless value is a JSON object, and only case 1 reads it.
                        JSONObject userInfoObj = responseObj.optJSONObject("value");
                        switch (result){
                            case 0:
                                mInitHandler.sendMessage(Message.obtain(mInitHandler, result, responseObj.optString("value")));
                                break;

                            case 1:
                                // Fields missing from value become empty strings through optString
                                // and still overwrite the stored user data.
                                String token = userInfoObj.optString("token");
                                String role = userInfoObj.optString("role");
                                String user_id = userInfoObj.optString("user_id");
                                String user_nm = userInfoObj.optString("user_nm");
                                String user_no = userInfoObj.optString("user_no");
                                String carrier_check = userInfoObj.optString("carrier_check");

                                UserInformation userInformation = UserInformation.getInstance(mContext);
                                userInformation.setToken(token);//토큰
                                userInformation.setRole(role);//역할
                                userInformation.setUserID(user_id);//ID(학번)
                                userInformation.setsNumber(user_no);//학번
                                userInformation.setStudentName(user_nm);//학생이름
                                userInformation.setCarrierCheck(carrier_check);
                                // result is 1 here, so after one second the handler runs
                                // checkFingerprint.
                                mInitHandler.sendEmptyMessageDelayed(result, 1000);

                                break;

                            case 2:
                                // 검사 통과 실패
                                mInitHandler.sendMessage(Message.obtain(mInitHandler, result, responseObj.optString("value")));
                                break;

                            default:
                                ULog.e("[오류] 알수없는 결과코드 : " + responseObj.optString("value"));
                                // -1 reaches the handler's default case, which finishes; the result
                                // itself could name another case (3 or 4).
                                mInitHandler.sendMessage(Message.obtain(mInitHandler, -1, "error"));
                                break;

                        }
                    }else{
                        // An empty body is treated like a network failure: message 4 after one
                        // second.
                        mInitHandler.sendEmptyMessageDelayed(4, 1000);
                    }
                }catch (Exception e){
                    // A body that is no JSON, or result 1 without its value, fails like the network.
                    mInitHandler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and HTTP errors are not retried and also lead to message 4 and its
                // dialog.
                mInitHandler.sendEmptyMessageDelayed(4, 1000);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The token is read when Volley builds the body, so a retry from the dialog sends
                // whatever token is stored at that moment.
                params.put("token", UserInformation.getInstance(context).getToken());
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");//루팅 여부 Y:루팅 되어 있음 N:루팅 되어 있지 않음
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));

                ULog.e("리프레시 토큰시 사용하는 토큰 존재 여부 : " + !TextUtils.isEmpty(params.get("token")));
                return params;
            }
        };
        sr.setRetryPolicy(mPolicy);
        mRequestQueue.add(sr);
    }
}
