/*
 * Feeds a RecyclerView from a list of NoticeItem objects, one row per item. getItemViewType
 * reports each item's own type field. onCreateViewHolder turns type 0 into an inflated notice row
 * and any other type into an empty view. onBindViewHolder fills a row only when the type, the
 * holder class and the item class all agree. Tapping a bound row passes its position, type and
 * item to the listener set with setOnNoticeListEventListener. The adapter keeps the caller's list
 * reference, so edits to that list appear only after the usual notify calls.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList.NoticeItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_NoticeList.NoticeRowItem;

import java.util.ArrayList;

/**
 * 공지사항 목록 어댑터. 각 행은 제목, 날짜, 구분, 첨부 표시를 보여주고
 * 아직 읽지 않은 공지는 굵은 제목과 안 읽음 표시로 구분한다.
 */
public class AttendanceNoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;

    // for the dynamic list
    public static final int NOTICE_TYPE_ROW = 0;

    /**
     * The caller's own list; each item's type field decides which holder builds its row.
     */
    private ArrayList<NoticeItem> mItems;

    /**
     * 리스트 단일행 선택 리스너
     */
    public interface OnNoticeListEventListener {
        /**
         * headerOrRow receives the tapped item's type, which is NOTICE_TYPE_ROW for every row this
         * adapter binds.
         */
        void onListItemSelected(int position, int headerOrRow, NoticeItem item);
    }

    private OnNoticeListEventListener mListener;

    /**
     * 공지사항 행 선택 리스너 등록
     *
     * @param onNoticeListEventListener - 리스너 오브젝트
     */
    public void setOnNoticeListEventListener(OnNoticeListEventListener onNoticeListEventListener) {
        mListener = onNoticeListEventListener;
    }

    public AttendanceNoticeListAdapter(ArrayList<NoticeItem> items, Context context) {
        mItems = items;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holder for view types other than NOTICE_TYPE_ROW; it carries a blank view and binds nothing.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row's views once, at creation, so each bind only sets text, style and
     * visibility.
     */
    private class NoticeRowItemViewHolder extends ViewHolder {
        public LinearLayout noticeRowLL;
        public TextView noticeTypeTv;
        public TextView noticeTitleTv;
        public TextView noticeDateTv;
        public TextView noticeFileTv;
        public TextView noticeUnreadTv;

        public NoticeRowItemViewHolder(View itemView) {
            super(itemView);
            this.noticeRowLL = (LinearLayout) itemView.findViewById(R.id.notice_row_ll);
            this.noticeTypeTv = (TextView) itemView.findViewById(R.id.notice_row_type_tv);
            this.noticeTitleTv = (TextView) itemView.findViewById(R.id.notice_row_title_tv);
            this.noticeDateTv = (TextView) itemView.findViewById(R.id.notice_row_date_tv);
            this.noticeFileTv = (TextView) itemView.findViewById(R.id.notice_row_file_tv);
            this.noticeUnreadTv = (TextView) itemView.findViewById(R.id.notice_row_unread_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case NOTICE_TYPE_ROW: {
                // Inflating with no parent drops the layout's own root params, so the next line
                // sets full width and content height explicitly.
                View rootView = inflater.inflate(R.layout.notice_row_cell, null);
                rootView.setLayoutParams(param);
                return new NoticeRowItemViewHolder(rootView);
            }
            default: {
                // Unknown types get an empty View rather than an exception, so such items take a
                // slot that shows nothing.
                return new ViewHolder(new View(mContext));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Without a list this falls back to the default type, 0.
        if (mItems != null) {
            return mItems.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            // The three checks keep the casts below from failing when an item's type says row but
            // its class or its holder does not match; such positions stay unbound.
            int viewTag = mItems.get(position).type;

            //listItem row
            if (viewTag == NOTICE_TYPE_ROW && holder instanceof NoticeRowItemViewHolder
                    && mItems.get(position) instanceof NoticeRowItem) {
                NoticeRowItemViewHolder noticeRowItemViewHolder = (NoticeRowItemViewHolder) holder;
                NoticeRowItem noticeRowItem = (NoticeRowItem) mItems.get(position);

                // The type is shown in brackets, so "X" becomes "[X]". Just below, the attachment
                // marker shows for file_yn "Y" or "y" and hides for any other value, null
                // included.
                noticeRowItemViewHolder.noticeTypeTv.setText("[" + noticeRowItem.notify_type + "]");
                noticeRowItemViewHolder.noticeTitleTv.setText(noticeRowItem.notify_title);
                noticeRowItemViewHolder.noticeDateTv.setText(noticeRowItem.notify_date);

                // 첨부파일이 있는 공지
                noticeRowItemViewHolder.noticeFileTv.setVisibility("Y".equalsIgnoreCase(noticeRowItem.file_yn) ? View.VISIBLE : View.GONE);

                // 읽지 않은 공지는 굵게, 읽은 공지는 흐리게
                if (noticeRowItem.read_yn != 1) {
                    // Any read_yn other than 1, such as 0, counts as unread.
                    noticeRowItemViewHolder.noticeTitleTv.setTypeface(null, Typeface.BOLD);
                    noticeRowItemViewHolder.noticeTitleTv.setTextColor(Color.parseColor("#222222"));
                    noticeRowItemViewHolder.noticeUnreadTv.setVisibility(View.VISIBLE);
                } else {
                    // Both branches set typeface, colour and marker visibility, because a recycled
                    // holder keeps whatever the previous row set.
                    noticeRowItemViewHolder.noticeTitleTv.setTypeface(null, Typeface.NORMAL);
                    noticeRowItemViewHolder.noticeTitleTv.setTextColor(Color.parseColor("#777777"));
                    noticeRowItemViewHolder.noticeUnreadTv.setVisibility(View.GONE);
                }

                noticeRowItemViewHolder.noticeRowLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps made before a listener is registered are ignored.
                        if (mListener != null) {
                            mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                        }
                    }
                });
            }
        }
    }
}
