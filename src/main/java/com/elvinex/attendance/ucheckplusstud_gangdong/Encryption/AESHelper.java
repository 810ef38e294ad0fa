/*
 * Wraps AES in CBC mode with PKCS5 padding. A key comes either from a string's raw UTF-8 bytes or
 * from its SHA-256 digest, and encrypt or decrypt then runs one whole-buffer pass through the
 * shared doFinal. Failures are logged and reported as false instead of thrown.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Encryption;

import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 암복호화
 */
public class AESHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 문자열의 바이트를 그대로 키로 사용 (16, 24, 32 바이트)
     */
    public static Key makeKey(String key) {
        // The UTF-8 byte length must be 16, 24 or 32, or cipher init later fails and
        // encrypt/decrypt return false.
        return new SecretKeySpec(key.getBytes(UTF8), "AES");
    }

    /**
     * 문자열의 SHA-256 해시를 키로 사용 (AES-256)
     */
    public static Key makeHashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest is always 32 bytes, so any input string yields an AES-256 key.
            return new SecretKeySpec(digest.digest(key.getBytes(UTF8)), "AES");
        } catch (Exception e) {
            ULog.e("[오류] 해시 키 생성 실패 : " + e.getMessage());
            // Callers must check for null before using the key.
            return null;
        }
    }

    public static boolean encrypt(Key key, String iv, byte[] data, ByteArrayOutputStream out) {
        return doFinal(Cipher.ENCRYPT_MODE, key, iv, data, out);
    }

    public static boolean decrypt(Key key, String iv, byte[] data, ByteArrayOutputStream out) {
        return doFinal(Cipher.DECRYPT_MODE, key, iv, data, out);
    }

    private static boolean doFinal(int mode, Key key, String iv, byte[] data, ByteArrayOutputStream out) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV string must encode to exactly 16 UTF-8 bytes, the AES block size, or init
            // throws and false is returned.
            cipher.init(mode, key, new IvParameterSpec(iv.getBytes(UTF8)));
            // The write happens only after doFinal succeeds, so a failed call appends nothing to
            // out.
            out.write(cipher.doFinal(data));
            return true;
        } catch (Exception e) {
            ULog.e("[오류] AES 처리 실패 : " + e.getMessage());
            return false;
        }
    }
}
