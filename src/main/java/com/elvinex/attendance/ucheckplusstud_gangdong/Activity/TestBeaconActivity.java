/*
 * Reads the AttendLectureViewingItem extra, which holds a lecture's beacon MAC and local-name
 * strings. On first creation only, it places a TestBeaconFragment built from that item and this
 * activity in the container, committing synchronously.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.TestBeaconFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_AttendViewingList.AttendLectureViewingItem;

/**
 * 강의실 비컨 테스트 화면 (ATTEND_LECTURE_VIEWING_ITEM: 강의의 비컨 MAC, 로컬네임)
 */
public class TestBeaconActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_beacon_activity);
        setBlueTitleBarText(getString(R.string.test_beacon_title));

        AttendLectureViewingItem item = (AttendLectureViewingItem) getIntent().getSerializableExtra("ATTEND_LECTURE_VIEWING_ITEM");
        // 프래그먼트는 항목을 인자로도 가지므로 다시 만들어진 화면은 복원된 프래그먼트를 그대로 쓴다.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.test_beacon_container_fl, new TestBeaconFragment(item, this)).commitNow();
        }
    }
}
