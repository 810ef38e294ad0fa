/*
 * Builds one row of a Q&A reply thread from a QnaReplyDataItem: it inflates its layout into
 * itself, indents by depth, shows writer, formatted date and contents, and reports re-reply,
 * modify and delete requests to an OnReplyEventListener. Re-reply and modify share one input box,
 * and mModifyMode, set by openInput, decides which listener method the send button calls. The row
 * only reports these requests; it never changes its own contents afterwards.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.View.ReplyCustomView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_gangdong.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_QnaBoard.QnaReplyDataItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 댓글 한 줄: depth 만큼 들여쓰고 작성자, 작성날짜, 내용을 보여준다.
 * 답글 버튼은 이 댓글에 다는 답글 입력창을 열고, 내가 쓴 댓글에는 수정과 삭제 버튼이 있다.
 */
public class ReplyRowCustomView extends LinearLayout {

    /**
     * Passed as the first argument of every listener call, so the receiver can tell which board
     * the reply belongs to.
     */
    private static final String BBS_TYPE = "qna";
    /**
     * Indent per depth level, in dp, converted to pixels in init.
     */
    private static final int INDENT_DP = 20;

    /**
     * 답글, 수정, 삭제 요청 리스너
     */
    public interface OnReplyEventListener {
        /**
         * parentNo carries the replyNo of the row whose reply button was pressed, not that row's
         * own parent.
         */
        void onReplyReReply(String bbsType, String bbsNo, String parentNo, String reReplyContents);

        void onReplyModify(String bbsType, String bbsNo, String replyNo, String replyContents);

        void onReplyDelete(String bbsType, String bbsNo, String replyNo);
    }

    /**
     * When no listener is set, delete and send do nothing beyond closing the dialog or the input
     * box.
     */
    private OnReplyEventListener mListener;

    private QnaReplyDataItem mReplyData;

    private LinearLayout mInputLL;
    private EditText mInputEt;
    // 입력창이 수정용이면 true, 답글용이면 false
    private boolean mModifyMode = false;

    /**
     * replyData must be non-null, since init reads depth, delete_yn and the other fields at once.
     */
    public ReplyRowCustomView(Context context, QnaReplyDataItem replyData) {
        super(context);
        mReplyData = replyData;
        init(context);
    }

    public void setOnReplyEventListener(OnReplyEventListener onReplyEventListener) {
        mListener = onReplyEventListener;
    }

    private void init(final Context context) {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the inflated views become children of this LinearLayout and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.qna_reply_row_custom_view, this, true);

        // For example, depth 2 at density 2.0 gives 20 × 2 × 2.0 = 80 px; the int cast truncates
        // fractions, and depth 0 gives no indent.
        int indent = (int) (INDENT_DP * mReplyData.depth * context.getResources().getDisplayMetrics().density);
        setPadding(indent, 0, 0, 0);

        TextView writerTv = (TextView) findViewById(R.id.qna_reply_write_user_nm_tv);
        TextView dateTv = (TextView) findViewById(R.id.qna_reply_write_date_tv);
        TextView contentsTv = (TextView) findViewById(R.id.qna_reply_contents_tv);
        Button reReplyBtn = (Button) findViewById(R.id.qna_reply_re_reply_btn);
        Button modifyBtn = (Button) findViewById(R.id.qna_reply_modify_btn);
        Button deleteBtn = (Button) findViewById(R.id.qna_reply_delete_btn);
        mInputLL = (LinearLayout) findViewById(R.id.qna_reply_input_ll);
        mInputEt = (EditText) findViewById(R.id.qna_reply_input_et);
        Button sendBtn = (Button) findViewById(R.id.qna_reply_input_send_btn);

        writerTv.setText(mReplyData.reply_write_user_nm);
        dateTv.setText(convertDate(mReplyData.reply_write_date));

        // "Y" in any letter case marks the reply as deleted, and its text is replaced by a
        // placeholder string.
        boolean deleted = "Y".equalsIgnoreCase(mReplyData.delete_yn);
        contentsTv.setText(deleted ? context.getString(R.string.qna_reply_deleted_text) : mReplyData.reply_contents);

        // 삭제되지 않은 내 댓글만 수정, 삭제할 수 있다.
        String myNumber = UserInformation.getInstance(context).getsNumber();
        // A row counts as mine only if it is not deleted, the stored student number is non-empty,
        // and that number equals user_no; the reply button stays visible on every row, deleted
        // ones included.
        boolean mine = !deleted && !TextUtils.isEmpty(myNumber) && myNumber.equals(mReplyData.user_no);
        modifyBtn.setVisibility(mine ? VISIBLE : GONE);
        deleteBtn.setVisibility(mine ? VISIBLE : GONE);
        mInputLL.setVisibility(GONE);

        reReplyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared box empty, in reply mode.
                openInput(false, "");
            }
        });
        modifyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills the box with the current contents so the user edits the existing text.
                openInput(true, mReplyData.reply_contents);
            }
        });
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(context.getString(R.string.dialog_tag));
                dialogBuilder.setMessage(context.getString(R.string.qna_reply_delete_confirm_msg));
                dialogBuilder.setPositiveButton(context.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete request goes out only after the user confirms in the alert;
                        // the negative button just closes it.
                        if (mListener != null) {
                            mListener.onReplyDelete(BBS_TYPE, String.valueOf(mReplyData.bbsNo), String.valueOf(mReplyData.replyNo));
                        }
                    }
                });
                dialogBuilder.setNegativeButton(context.getString(R.string.cancel_btn), null);
                dialogBuilder.show();
            }
        });
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length text is rejected here; text made of spaces is not trimmed and
                // is sent as typed.
                String contents = mInputEt.getText().toString();
                if (TextUtils.isEmpty(contents)) {
                    Toast.makeText(context, context.getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The box closes before the listener check, so it closes even when no listener is
                // set.
                mInputLL.setVisibility(GONE);
                if (mListener == null) {
                    return;
                }
                if (mModifyMode) {
                    mListener.onReplyModify(BBS_TYPE, String.valueOf(mReplyData.bbsNo), String.valueOf(mReplyData.replyNo), contents);
                } else {
                    mListener.onReplyReReply(BBS_TYPE, String.valueOf(mReplyData.bbsNo), String.valueOf(mReplyData.replyNo), contents);
                }
            }
        });
    }

    /**
     * 답글 또는 수정 입력창 열기
     */
    private void openInput(boolean modifyMode, String text) {
        // Opening the box again switches the mode and overwrites any text already typed.
        mModifyMode = modifyMode;
        mInputEt.setText(text);
        mInputLL.setVisibility(VISIBLE);
        mInputEt.requestFocus();
    }

    /**
     * yyyyMMddHHmmss -> yyyy-MM-dd HH:mm:ss, 형식이 다르면 빈 문자열
     */
    private String convertDate(String writeDate) {
        if (!TextUtils.isEmpty(writeDate) && TextUtils.isDigitsOnly(writeDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = sdf.parse(writeDate);
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
                return sdf.format(date);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
