/*
 * Receives a broadcast and, when its action is ACTION_RESTART, starts BackgroundAttendService
 * again.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_gangdong.Util.ULog;

/**
 * BackgroundAttendService 의 재시작 알람(RestartReceiver.restart)을 받아 서비스를 다시 시작한다.
 */
public class RestartReceiver extends BroadcastReceiver {
    public static final String ACTION_RESTART = "RestartReceiver.restart";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (ACTION_RESTART.equals(intent.getAction())) {
            ULog.i("서비스 재시작 요청 수신");
            context.startService(new Intent(context, BackgroundAttendService.class));
        }
    }
}
