/*
 * Hosts PushSettingFragment and has it load the server's push settings once creation finishes.
 * commitNow attaches the fragment synchronously in onCreate, so it already exists when
 * onPostCreate calls refreshList.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.PushSettingFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;

/**
 * 푸시 알림 설정 화면 (드로어 메뉴), 열리면 서버의 설정값을 불러온다.
 */
public class PushSettingActivity extends BaseFragmentActivity {

    private PushSettingFragment mPushSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_setting_activity);
        setBlueTitleBarText(getString(R.string.menu_push_setting));

        // A new fragment is created and replaces the container on every creation, so after
        // recreation any restored fragment is swapped for a fresh one.
        mPushSettingFragment = new PushSettingFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.push_setting_fragment_container_fl, mPushSettingFragment)
                .commitNow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 프래그먼트의 화면은 onStart 에서 만들어지므로 그 뒤에 불러온다.
        mPushSettingFragment.refreshList();
    }
}
