package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.PopQuizFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;

/**
 * 강의의 팝퀴즈 화면 (lecture_no, class_no), 입력 화면에서 돌아오면 목록을 다시 불러온다.
 */
public class PopQuizActivity extends BaseFragmentActivity {

    private PopQuizFragment mPopQuizFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popquiz_activity);
        setBlueTitleBarText(getString(R.string.popquiz_title));

        int lectureNo = getIntent().getIntExtra("lecture_no", -1);
        int classNo = getIntent().getIntExtra("class_no", -1);
        // 다시 만들어진 화면은 강의 번호를 인자로 가진 복원된 프래그먼트를 그대로 쓴다.
        mPopQuizFragment = savedInstanceState == null ? new PopQuizFragment(lectureNo, classNo)
                : (PopQuizFragment) getSupportFragmentManager().findFragmentById(R.id.popquiz_container_fl);
        mPopQuizFragment.setOnViewFlipperStateListener(new PopQuizFragment.OnViewFlipperStateListener() {
            @Override
            public void OnFlipStateChange(boolean handled) {
                // 입력 화면에서 목록으로 돌아오면 새로 등록한 것까지 다시 조회
                if (!handled) {
                    mPopQuizFragment.refreshList();
                }
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.popquiz_container_fl, mPopQuizFragment).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        // 입력 화면이면 목록으로 되돌리고, 목록이면 화면을 닫는다.
        if (mPopQuizFragment != null && mPopQuizFragment.getIsFlipped()) {
            mPopQuizFragment.restoreViewFilpper();
        } else {
            super.onBackPressed();
        }
    }
}
