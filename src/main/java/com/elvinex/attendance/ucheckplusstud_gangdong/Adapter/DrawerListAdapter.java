/*
 * Adapts a list of drawer menu entries to a RecyclerView, where each entry's type field picks its
 * row layout. Only entries of type ITEM_ROW_TYPE are inflated and bound, showing the entry name
 * and reporting taps to one registered listener. Every other type gets an empty placeholder view
 * that is never bound.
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
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_DrawerList.ItemDrawerMenuItem;

import java.util.ArrayList;

public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;

    public static final int ITEM_ROW_TYPE = 1;
    private ArrayList<DrawerMenuItem> mItems;

    /**
     * 리스트 단일행 선택 리스너
     */
    public interface OnDrawerListEventListener {
        void onListItemSelected(int position, int type, DrawerMenuItem selectedList);
    }

    private OnDrawerListEventListener mListener;

    /**
     * 싱글 리스트 행 선택 리스너 설정
     *
     * @param onDrawerListEventListener - 리스너 오브젝트
     */
    public void setOnDrawerListEventListener(OnDrawerListEventListener onDrawerListEventListener) {
        mListener = onDrawerListEventListener;
    }

    public DrawerListAdapter(ArrayList<DrawerMenuItem> items, Context context) {
        mItems = items;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Base holder around a bare View, used directly as the placeholder for unknown view types.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ItemViewHolder extends ViewHolder {
        TextView itemNameTv;
        LinearLayout itemRowLL;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemRowLL = (LinearLayout) itemView.findViewById(R.id.item_row_ll);
            this.itemNameTv = (TextView) itemView.findViewById(R.id.item_name_tv);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with a null parent drops the root's layout parameters from XML, so full width
        // and wrapped height are set here instead.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case ITEM_ROW_TYPE: {
                View rootView = inflater.inflate(R.layout.drawer_item_cell, null);
                rootView.setLayoutParams(param);
                return new ItemViewHolder(rootView);
            }
            default: {
                // Any other type gets an empty View, so an unexpected type gives a blank row
                // rather than an error.
                return new ViewHolder(new View(mContext));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The entry's own type is used as the view type, so it must match a case in
            // onCreateViewHolder for the row to be drawn.
            return mItems.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            // item row
            if (mItems.get(position).type == ITEM_ROW_TYPE && holder instanceof ItemViewHolder && mItems.get(position) instanceof ItemDrawerMenuItem) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                final ItemDrawerMenuItem item = (ItemDrawerMenuItem) mItems.get(position);
                itemViewHolder.itemNameTv.setText(item.itemName);

                // The position is captured at bind time, and the entry is looked up again from the
                // list when tapped, so the callback gets whatever sits at that index at tap time.
                itemViewHolder.itemRowLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                        }
                    }
                });
            }
        }
    }
}
