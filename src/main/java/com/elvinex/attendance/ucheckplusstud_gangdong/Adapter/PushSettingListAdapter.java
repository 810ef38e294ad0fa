/*
 * Shows notification settings as a RecyclerView list of switch rows, each entry's type choosing
 * its layout. A row of type NOTICE_TYPE_PUSH_SETTING_ROW holding a PushSettingSwitchItem shows a
 * title, a description and a switch whose state comes from the item's isYn string. A switch
 * change, whether from the switch itself or from a tap on the rest of the row, writes "Y" or "N"
 * back into the shared item and then passes that item to one registered listener. Other types get
 * an empty placeholder.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

public class PushSettingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;

    // for the dynamic list
    public static final int NOTICE_TYPE_PUSH_SETTING_ROW = 0;

    /**
     * Shared with the caller; items are changed in place when a switch is toggled.
     */
    private ArrayList<PushSettingItem> mItems;

    /**
     * 스위치 값 변경 리스너
     */
    public interface OnPushSettingEventListener {
        /**
         * Called after the item's isYn has been updated, so the listener sees the new value.
         */
        void onSwitchValueChanged(PushSettingSwitchItem pushSettingSwitchItem);
    }

    private OnPushSettingEventListener mListener;

    /**
     * 푸시 설정 변경 리스너 등록
     *
     * @param onPushSettingEventListener - 리스너 오브젝트
     */
    public void setOnPushSettingEventListener(OnPushSettingEventListener onPushSettingEventListener) {
        mListener = onPushSettingEventListener;
    }

    public PushSettingListAdapter(ArrayList<PushSettingItem> items, Context context) {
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

    private class PushSettingSwitchItemViewHolder extends ViewHolder {
        public LinearLayout pushSettingRowLL;
        public TextView pushSettingTitleMsgTv;
        public TextView pushSettingDescriptionMsgTv;
        /**
         * Reused across items as rows recycle, which is why onBindViewHolder swaps its listener on
         * every bind.
         */
        public Switch pushSettingOptionSwitch;

        public PushSettingSwitchItemViewHolder(View itemView) {
            super(itemView);
            this.pushSettingRowLL = (LinearLayout) itemView.findViewById(R.id.push_setting_row_ll);
            this.pushSettingTitleMsgTv = (TextView) itemView.findViewById(R.id.push_setting_option_title_msg_tv);
            this.pushSettingDescriptionMsgTv = (TextView) itemView.findViewById(R.id.push_setting_option_description_msg_tv);
            this.pushSettingOptionSwitch = (Switch) itemView.findViewById(R.id.push_setting_option_switch);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A null parent at inflation drops the XML root's layout parameters, so full width and
        // wrapped height are set here.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case NOTICE_TYPE_PUSH_SETTING_ROW: {
                View rootView = inflater.inflate(R.layout.push_setting_row_cell, null);
                rootView.setLayoutParams(param);
                return new PushSettingSwitchItemViewHolder(rootView);
            }
            default: {
                // Unknown types get an empty View that is never bound.
                return new ViewHolder(new View(mContext));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The item's type decides the holder; type 0 selects the switch row layout.
            return mItems.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            // Read straight from the list; it is the same value getItemViewType returned for this
            // position.
            int viewTag = mItems.get(position).type;

            //listItem row
            if (viewTag == NOTICE_TYPE_PUSH_SETTING_ROW && holder instanceof PushSettingSwitchItemViewHolder
                    && mItems.get(position) instanceof PushSettingSwitchItem) {
                final PushSettingSwitchItemViewHolder pushSettingRowItemViewHolder = (PushSettingSwitchItemViewHolder) holder;
                final PushSettingSwitchItem pushSettingRowItem = (PushSettingSwitchItem) mItems.get(position);

                //여기에서 각 항목별로 바인딩 해 주면 됨.
                pushSettingRowItemViewHolder.pushSettingTitleMsgTv.setText(pushSettingRowItem.titleMsg);
                pushSettingRowItemViewHolder.pushSettingDescriptionMsgTv.setText(pushSettingRowItem.descriptionMsg);

                // Null, empty or "N" in any case means off; every other value, not only "Y", means
                // on. A recycled row still holds the listener of the item it showed before, so it
                // is removed first and the state is set with no listener attached.
                pushSettingRowItemViewHolder.pushSettingOptionSwitch.setOnCheckedChangeListener(null);
                if (TextUtils.isEmpty(pushSettingRowItem.isYn) || pushSettingRowItem.isYn.equalsIgnoreCase("N")) {
                    pushSettingRowItemViewHolder.pushSettingOptionSwitch.setChecked(false);
                } else {
                    pushSettingRowItemViewHolder.pushSettingOptionSwitch.setChecked(true);
                }

                // This row's own listener is attached after the initial setChecked, so that
                // bind-time state is not reported through it.
                pushSettingRowItemViewHolder.pushSettingOptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The item is modified in place, so the caller's list holds the new
                        // setting even when no listener is set.
                        pushSettingRowItem.isYn = isChecked ? "Y" : "N";
                        if (mListener != null) {
                            mListener.onSwitchValueChanged(pushSettingRowItem);
                        }
                    }
                });
                pushSettingRowItemViewHolder.pushSettingRowLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row flips the switch, which fires the listener
                        // above, so row taps and switch taps take the same path.
                        pushSettingRowItemViewHolder.pushSettingOptionSwitch.setChecked(!pushSettingRowItemViewHolder.pushSettingOptionSwitch.isChecked());
                    }
                });
            }
        }
    }
}
