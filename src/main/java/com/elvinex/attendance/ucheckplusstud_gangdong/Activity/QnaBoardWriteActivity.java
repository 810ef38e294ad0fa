/*
 * Hosts the question-writing fragment, adding it on first creation and otherwise finding the
 * restored one, and passes every Back press to that fragment's close-confirmation dialog.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.QnaBoardWriteFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;

/**
 * 질문 글쓰기 화면 (드로어 메뉴), 뒤로가기는 작성 중인 내용을 확인한 뒤 닫는다.
 */
public class QnaBoardWriteActivity extends BaseFragmentActivity {

    private QnaBoardWriteFragment mQnaBoardWriteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qnaboard_write_activity);
        setBlueTitleBarText(getString(R.string.menu_qna_write));

        if (savedInstanceState == null) {
            mQnaBoardWriteFragment = new QnaBoardWriteFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.qnaboard_write_fragment_fl, mQnaBoardWriteFragment).commit();
        } else {
            mQnaBoardWriteFragment = (QnaBoardWriteFragment) getSupportFragmentManager().findFragmentById(R.id.qnaboard_write_fragment_fl);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called here, so the screen closes only through whatever the
        // fragment's dialog does.
        mQnaBoardWriteFragment.openCloseConfirmDialog();
    }
}
