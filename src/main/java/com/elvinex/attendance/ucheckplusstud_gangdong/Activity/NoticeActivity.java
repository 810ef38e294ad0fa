/*
 * Hosts the notice list fragment and reloads it on every resume. The fragment is added only on
 * first creation; after recreation the one the fragment manager restored into the container is
 * looked up instead.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.NoticeFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;

/**
 * 공지사항 목록 화면 (드로어 메뉴), 화면으로 돌아올 때마다 목록을 새로고침한다.
 */
public class NoticeActivity extends BaseFragmentActivity {

    private NoticeFragment mNoticeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_activity);
        setBlueTitleBarText(getString(R.string.its_notice_list_tag));

        // After recreation the fragment manager has already restored the fragment, so adding
        // another would stack two lists in the same container.
        if (savedInstanceState == null) {
            mNoticeFragment = new NoticeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.notice_fragment_fl, mNoticeFragment).commit();
        } else {
            mNoticeFragment = (NoticeFragment) getSupportFragmentManager().findFragmentById(R.id.notice_fragment_fl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 상세 화면에서 돌아오면 읽음 상태가 바뀌었으므로 다시 요청한다.
        mNoticeFragment.refreshList();
    }
}
