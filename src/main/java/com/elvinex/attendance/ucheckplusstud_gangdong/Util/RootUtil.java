/*
 * Reports the device as rooted when the build tags contain test-keys or any fixed su or Superuser
 * path exists, stopping at the first match.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Util;

import android.os.Build;

import java.io.File;

/**
 * 루팅 여부 검사: 테스트 키로 서명된 빌드이거나 su 바이너리가 있으면 루팅된 단말로 본다.
 */
public class RootUtil {
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        // Build.TAGS may be null, so it is checked before contains.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is checked; the file is neither read nor run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
