/*
 * Supplies a spinner with objection reasons from a list, showing each item's
 * objectionReasonString. getView and getDropDownView build the same kind of label: a new black,
 * single-line, 16sp TextView with 6dp left and 10dp top and bottom padding, made on every call
 * without reusing convertView. Counts and items are read from the same list passed to the
 * ArrayAdapter constructor.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_gangdong.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.util.ArrayList;

public class ObjectionReasonSpinnerAdapter extends ArrayAdapter<ObjectionReasonSpinnerItem> {
    private Context mContext;
    /**
     * The same list given to the superclass; getCount, getItem and both view methods read it
     * directly.
     */
    private ArrayList<ObjectionReasonSpinnerItem> mValues;

    public ObjectionReasonSpinnerAdapter(Context context, int textViewResourceId, ArrayList<ObjectionReasonSpinnerItem> values) {
        super(context, textViewResourceId, values);
        mContext = context;
        mValues = values;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public ObjectionReasonSpinnerItem getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(mContext);
        ObjectionReasonSpinnerItem selectedItem = mValues.get(position);
        // Converts 6dp and 10dp to pixels for the current screen; at density 2 these are 12px and
        // 20px.
        int padding_6dp_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
        int padding_10dp_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        // Right padding is zero, so long text runs to the edge and is cut off by setSingleLine.
        label.setPadding(padding_6dp_in_px, padding_10dp_in_px, 0, padding_10dp_in_px);
        label.setTextColor(Color.BLACK);
        label.setSingleLine();
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(selectedItem.objectionReasonString);
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Builds the open list's row exactly as getView builds the closed spinner's label, so both
        // look the same.
        TextView label = new TextView(mContext);
        ObjectionReasonSpinnerItem selectedItem = mValues.get(position);
        int padding_6dp_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
        int padding_10dp_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        label.setPadding(padding_6dp_in_px, padding_10dp_in_px, 0, padding_10dp_in_px);
        label.setTextColor(Color.BLACK);
        label.setSingleLine();
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(selectedItem.objectionReasonString);
        return label;
    }
}
