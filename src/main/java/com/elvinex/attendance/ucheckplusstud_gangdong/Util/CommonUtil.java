/*
 * Stateless helpers used across the app: locale and network lookup, result-key-to-resource
 * mapping, local data wipe, RSSI distance estimate, iBeacon record parsing and building,
 * attendance code text and icons, time formatting, text coloring and NFC reading. The beacon
 * parsers share findBeaconPrefix, and getGeneratedUUID builds a record in the same 25-byte layout,
 * so the parsers read it back.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * 공통 유틸
 */
public class CommonUtil {

    /**
     * 단말 언어 코드 (예: ko, en)
     */
    public static String getDeviceLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Falls back to the JVM default locale when the configuration has none.
        return locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage();
    }

    /**
     * 서버 결과 키(예: error.api.tokeninvalid)를 같은 이름의 문자열 리소스(error_api_tokeninvalid)로 바꾼다.
     * 리소스가 없으면 키를 그대로 돌려준다.
     */
    public static String getResultMsgResFromResultString(String resultString, Context context) {
        if (TextUtils.isEmpty(resultString)) {
            return "";
        }
        // For example "error.api.tokeninvalid" looks up R.string.error_api_tokeninvalid;
        // getIdentifier returns 0 when no such resource exists.
        int resId = context.getResources().getIdentifier(resultString.replace('.', '_'), "string", context.getPackageName());
        return resId == 0 ? resultString : context.getString(resId);
    }

    /**
     * Android 6.0 이상은 위치(GPS) 서비스가 꺼져 있으면 비컨(BLE) 검색 결과가 오지 않는다.
     */
    public static boolean checkDeviceHasGPSIssue() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 저장된 사용자 정보, 수업 목록 갱신 날짜, 수업 DB를 지운다.
     */
    public static void clearAllLocalUserData(Context context) {
        // Wipes the user store, resets the lecture-list date to null so the next check sees no
        // fetch, then deletes the lecture database file.
        UserInformation.getInstance(context).clearData();
        Setting.getInstance(context).setLastUpdateDate(null);
        context.deleteDatabase("lecture.sqlite");
    }

    /**
     * RSSI로 추정한 거리(m), 1m 기준 세기 -59dBm
     */
    public static double getDistance(int rssi) {
        // An RSSI of 0 is treated as no reading, and -1 marks the distance unknown.
        if (rssi == 0) {
            return -1.0;
        }
        // Example: rssi -59 gives ratio 1.0 and about 0.89976 + 0.111 = 1.01 m; rssi -70 gives
        // ratio 1.186 and about 3.47 m.
        double ratio = rssi / -59.0;
        if (ratio < 1.0) {
            // Signals stronger than the 1 m reference fall here; rssi -30 gives ratio 0.508 and
            // roughly 0.0012 m.
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * iBeacon 광고 데이터(4C 00 02 15 뒤 UUID 16, major 2, minor 2, tx 1바이트)의 시작 위치, 없으면 -1
     */
    private static int findBeaconPrefix(byte[] scanRecord) {
        // Needs 25 bytes from i, the 4 prefix bytes plus 21 payload bytes, so the parsers' reads
        // up to start + 20 stay in bounds; a null record gives -1.
        for (int i = 0; scanRecord != null && i + 25 <= scanRecord.length; i++) {
            if (scanRecord[i] == 0x4C && scanRecord[i + 1] == 0x00 && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
                return i + 4;
            }
        }
        return -1;
    }

    public static String parseBTUUIDFromScanRecord(byte[] scanRecord) {
        int start = findBeaconPrefix(scanRecord);
        if (start < 0) {
            return "";
        }
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, start, 16);
        // ByteBuffer reads big-endian, so the 16 bytes map to the UUID's high then low halves in
        // wire order.
        return new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase(Locale.US);
    }

    public static int parseBTMajorFromScanRecord(byte[] scanRecord) {
        int start = findBeaconPrefix(scanRecord);
        // Masking with 0xFF stops sign extension; bytes 0x12 0x34 give 4660, and 0xFF 0xFF gives
        // 65535, not -1.
        return start < 0 ? -1 : ((scanRecord[start + 16] & 0xFF) << 8) | (scanRecord[start + 17] & 0xFF);
    }

    public static int parseBTMinorFromScanRecord(byte[] scanRecord) {
        int start = findBeaconPrefix(scanRecord);
        return start < 0 ? -1 : ((scanRecord[start + 18] & 0xFF) << 8) | (scanRecord[start + 19] & 0xFF);
    }

    /**
     * UUID를 광고하지 않는 클래식 장비용: 이름, 장치 클래스, MAC으로 만든 UUID를 iBeacon 형식의 레코드로 돌려준다
     * (major, minor는 0).
     */
    public static byte[] getGeneratedUUID(String localName, String btClass, String mac) {
        // nameUUIDFromBytes is deterministic, so the same name, class and MAC always produce the
        // same UUID.
        UUID uuid = UUID.nameUUIDFromBytes((localName + btClass + mac).getBytes(Charset.forName("UTF-8")));
        ByteBuffer buffer = ByteBuffer.allocate(25);
        buffer.put(new byte[]{0x4C, 0x00, 0x02, 0x15});
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // Major and minor are 0, and the tx byte -59 equals getDistance's 1 m reference.
        buffer.putShort((short) 0).putShort((short) 0).put((byte) -59);
        // The prefix sits at offset 0, so findBeaconPrefix on this array returns 4 and the parsers
        // read this UUID back.
        return buffer.array();
    }

    /**
     * 글자와 숫자만 남긴다.
     */
    public static String getStringOfLettersOrDigitsOnly(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // isLetterOrDigit also accepts non-Latin letters such as Hangul; "A-1 b" becomes
            // "A1b".
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 출결 코드(1 출석, 2 지각, 3 결석, 4/5 출석 처리, 0 미출결)의 표시 문자열
     */
    public static String getStringFromAttendCode(Context context, int attendCode) {
        switch (attendCode) {
            case 0:
                return context.getString(R.string.lecture_not_attend_tag);
            case 1:
            case 4:
            case 5:
                return context.getString(R.string.lecture_attend_tag);
            case 2:
                return context.getString(R.string.lecture_late_tag);
            case 3:
                return context.getString(R.string.lecture_absent_tag);
            default:
                // Any other code, for example 6 or -1, shows the failure text.
                return context.getString(R.string.failed);
        }
    }

    /**
     * 출석 결과 아이콘: 출석 처리(1, 4, 5) 초록 체크, 지각(2) 빨간 체크, 그 밖에는 빨간 X
     */
    public static int getAttendResultIconRes(int attendResult) {
        if (attendResult == 1 || attendResult == 4 || attendResult == 5) {
            return R.drawable.check_green;
        } else if (attendResult == 2) {
            return R.drawable.check_red;
        }
        // Includes 0 and 3, so "not yet" and absent share the red X.
        return R.drawable.x_red;
    }

    /**
     * 서버의 출석 시각(yyyyMMddHHmmss)을 yyyy-MM-dd HH:mm:ss 로, 그 꼴이 아니면 "-"
     */
    public static String getAttendTimeText(String attendTime) {
        // Longer digit strings pass and their extra digits are dropped; "12345678901234" becomes
        // "1234-56-78 90:12:34".
        if (TextUtils.isEmpty(attendTime) || !TextUtils.isDigitsOnly(attendTime) || attendTime.length() < 14) {
            return "-";
        }
        return attendTime.substring(0, 4) + "-" + attendTime.substring(4, 6) + "-" + attendTime.substring(6, 8) + " " + attendTime.substring(8, 10) + ":" + attendTime.substring(10, 12) + ":" + attendTime.substring(12, 14);
    }

    /**
     * 문자열 중 target 부분을 모두 color로 칠해 TextView에 넣는다.
     */
    public static void setSpanColoredString(TextView textView, String text, String target, int color) {
        SpannableString span = new SpannableString(text);
        // Guards the loop, because indexOf of an empty target keeps returning the same index and
        // would never end.
        if (!TextUtils.isEmpty(target)) {
            // Searching resumes after each match, so overlaps are not colored twice; target "aa"
            // in "aaa" colors only 0 to 2.
            for (int i = text.indexOf(target); i >= 0; i = text.indexOf(target, i + target.length())) {
                span.setSpan(new ForegroundColorSpan(color), i, i + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(span);
    }

    /**
     * 현재 연결된 네트워크 종류 (WIFI, MOBILE 등), 없으면 NONE
     */
    public static String getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives the type name, for example "WIFI", only for a connected network.
        return info == null || !info.isConnected() || info.getTypeName() == null ? "NONE" : info.getTypeName();
    }

    /**
     * NFC 태그 ID를 콜론으로 구분한 16진수 쌍으로 (예: 04:A2:B3)
     */
    public static String getNfcMAC(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Neither extra present yields an empty ID and an empty string.
            id = tag == null ? new byte[0] : tag.getId();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // The int mask prints byte 0xA2 as "A2"; bytes {0x04, 0xA2} give "04:A2".
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 인텐트의 NDEF 메시지 중 첫 레코드의 텍스트 (텍스트 레코드면 언어 코드를 뺀 본문)
     */
    public static String getNfcTag(Intent intent, Tag tag) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return "";
        }
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) {
            return "";
        }
        NdefRecord record = records[0];
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Bit 7 of the status byte picks UTF-16 over UTF-8.
            Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
            // The low 6 bits give the language code length; payload 0x02 'e' 'n' 'H' 'i' skips 3
            // bytes and returns "Hi".
            int languageLength = payload[0] & 0x3F;
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
        }
        // Non-text records have their whole payload decoded as UTF-8.
        return new String(payload, Charset.forName("UTF-8"));
    }
}
