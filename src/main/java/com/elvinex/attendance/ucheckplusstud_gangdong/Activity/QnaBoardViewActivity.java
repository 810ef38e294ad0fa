/*
 * Reads a QnaArticleRowItem from the intent and, on first creation only, places a
 * QnaBoardViewFragment built from it in the container, committing synchronously.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplusstud_gangdong.Fragment.QnaBoardViewFragment;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard.QnaArticleRowItem;

/**
 * Q&A 글 보기 화면, QNA_ARTICLE_ROW_ITEM 으로 받은 글과 댓글을 보여준다.
 */
public class QnaBoardViewActivity extends BaseFragmentActivity {

    /**
     * Intent key callers must use for the article; the value is cast to QnaArticleRowItem in
     * onCreate.
     */
    public static final String EXTRA_QNA_ARTICLE_ROW_ITEM = "QNA_ARTICLE_ROW_ITEM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qnaboard_view_activity);
        setBlueTitleBarText(getString(R.string.qna_article_view_title));

        QnaArticleRowItem item = (QnaArticleRowItem) getIntent().getSerializableExtra(EXTRA_QNA_ARTICLE_ROW_ITEM);
        // 프래그먼트는 글을 인자로도 가지므로 다시 만들어진 화면은 복원된 프래그먼트를 그대로 쓴다.
        if (savedInstanceState == null) {
            // commitNow attaches the fragment before onCreate returns. A later recreation skips
            // this block and keeps the restored fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.qnaboard_view_fragment_container_fl, new QnaBoardViewFragment(item))
                    .commitNow();
        }
    }
}
