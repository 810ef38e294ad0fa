/*
 * Shows pop quiz entries in a RecyclerView, with each entry's type field choosing the row layout.
 * Entries of type POPQUIZ_TYPE_ROW that are ListPopQuizItem objects get a row showing lecture time
 * and memo. A tap on the row goes to one registered listener with the row position, type and item;
 * any other type gets an empty, unbound placeholder view.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PopQuiz.ListPopQuizItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PopQuiz.PopQuizItem;

import java.util.ArrayList;

public class PopQuizListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;

    // for the dynamic list
    public static final int POPQUIZ_TYPE_ROW = 0;
    private ArrayList<PopQuizItem> mItems;

    /**
     * 퀴즈 리스트 선택 리스너
     */
    public interface OnClickerListEventListener {
        /**
         * Receives row taps with the adapter position, the item's type and the item itself.
         */
        void onListItemSelected(int position, int type, PopQuizItem selectedList);
    }

    private OnClickerListEventListener mListener;

    /**
     * 싱글 리스트 행 선택 리스너 설정
     *
     * @param onClickerListEventListener - 리스너 오브젝트
     */
    public void setOnClickerListEventListener(OnClickerListEventListener onClickerListEventListener) {
        mListener = onClickerListEventListener;
    }

    public PopQuizListAdapter(Context context, ArrayList<PopQuizItem> items) {
        mItems = items;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the row container, which takes the tap, and the two text views filled on bind.
     */
    private class PopQuizRowItemViewHolder extends ViewHolder {
        public LinearLayout popQuizRowLL;
        public TextView popQuizLectureTimeTv;
        public TextView popQuizLectureMemoTv;

        public PopQuizRowItemViewHolder(View itemView) {
            super(itemView);
            this.popQuizRowLL = (LinearLayout) itemView.findViewById(R.id.popquiz_row_ll);
            this.popQuizLectureTimeTv = (TextView) itemView.findViewById(R.id.popquiz_lecture_time_tv);
            this.popQuizLectureMemoTv = (TextView) itemView.findViewById(R.id.popquiz_lecture_memo_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With a null parent the XML root's layout parameters are dropped, so the row is given
        // full width and wrapped height here.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case POPQUIZ_TYPE_ROW: {
                View rootView = inflater.inflate(R.layout.popquiz_list_cell, null);
                rootView.setLayoutParams(param);
                return new PopQuizRowItemViewHolder(rootView);
            }
            default: {
                // Unknown types get an empty View, which onBindViewHolder never fills.
                return new ViewHolder(new View(mContext));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The item's type decides which holder onCreateViewHolder makes for this position.
            return mItems.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            // Goes through getItemViewType, so the type checked here is the same one that chose
            // the holder.
            int viewTag = getItemViewType(position);

            //listItem row
            if (viewTag == POPQUIZ_TYPE_ROW && holder instanceof PopQuizRowItemViewHolder
                    && mItems.get(position) instanceof ListPopQuizItem) {
                PopQuizRowItemViewHolder listRowViewHolder = (PopQuizRowItemViewHolder) holder;
                final ListPopQuizItem listPopQuizItem = (ListPopQuizItem) mItems.get(position);

                //여기에서 각 항목별로 바인딩 해 주면 됨.
                listRowViewHolder.popQuizLectureTimeTv.setText(listPopQuizItem.lecture_time);
                listRowViewHolder.popQuizLectureMemoTv.setText(listPopQuizItem.lecture_memo);

                //set listener
                listRowViewHolder.popQuizRowLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onListItemSelected(position, mItems.get(position).type,
                                    listPopQuizItem);
                        }
                    }
                });
            }
        }
    }
}
