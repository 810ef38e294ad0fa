/*
 * Splits a list of count items into ViewPager pages of four toggle buttons each, with optional
 * left and right arrow labels. The constructor fixes the page count once from the list size.
 * instantiateItem builds each page from scratch, reading the shared item list and the navigation
 * flag, and reports arrow and button taps to one registered listener. Because getItemPosition
 * returns POSITION_NONE, a notifyDataSetChanged call, as made by showNavigationItem, drops and
 * rebuilds every page, which is how a changed navigation flag reaches pages already on screen.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvinex.attendance.ucheckplusstud_gangdong.R;
import com.elvinex.attendance.ucheckplusstud_gangdong.VO_Clicker.ClickerCountItem;

import java.util.ArrayList;

public class ClickerViewPagerAdapter extends PagerAdapter {
    /**
     * Shared with the caller; the page count is computed from its size only in the constructor.
     */
    private ArrayList<ClickerCountItem> mItems;
    public static final int MAX_PAGER_ITEM_COUNT = 20;
    private Context mContext = null;
    private int mPageCount;
    private boolean mNavigationShow = true;
    /**
     * Records whether a redraw has already been made; read and flipped only in showNavigationItem.
     */
    private boolean isMoving = false;

    public static final int ITEM_COUNT_PER_PAGE = 4;

    /**
     * Receives taps from the pages. The arrow callbacks carry no page index; onCountClicked gets
     * the item, the page position and the item's index in the whole list.
     */
    public interface OnCountEventListener {
        void onLeftArrowClicked();

        void onRightArrowClicked();

        void onCountClicked(ClickerCountItem selectedCountItem, int pagerIndex, int clickIndex);
    }

    private OnCountEventListener mOnCountEventListener;

    public void setOnCountEventListener(OnCountEventListener onCountEventListener) {
        mOnCountEventListener = onCountEventListener;
    }

    public ClickerViewPagerAdapter(Context context, ArrayList<ClickerCountItem> clickerItems) {
        mContext = context;
        mItems = clickerItems;
        // Ceiling division: 10 items give 10 / 4 = 2 full pages, and the remainder 2 adds a third;
        // an empty list gives zero pages.
        mPageCount = mItems.size() / ITEM_COUNT_PER_PAGE;
        if ((mItems.size() % ITEM_COUNT_PER_PAGE) != 0) {
            mPageCount++;
        }
    }

    /**
     * Stores the flag but rebuilds pages only on some calls. Starting from isMoving false,
     * show(false) rebuilds and sets isMoving, further show(false) calls do nothing, and show(true)
     * then clears isMoving and rebuilds. A show(true) while isMoving is false also rebuilds and
     * sets isMoving.
     */
    public void showNavigationItem(boolean show) {
        mNavigationShow = show;

        if (mNavigationShow && isMoving) {
            isMoving = false;
            notifyDataSetChanged();
        } else if (!isMoving) {
            notifyDataSetChanged();
            isMoving = true;
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View convertView = null;
        if (mContext != null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.clicker_page, container, false);

            LinearLayout clickerContainerLL = (LinearLayout) convertView.findViewById(R.id.clicker_count_container_ll);
            final TextView leftArrowTv = (TextView) convertView.findViewById(R.id.clicker_count_left_arrow_tv);
            final TextView rightArrowTv = (TextView) convertView.findViewById(R.id.clicker_count_right_arrow_tv);

            leftArrowTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both arrows check the page bounds again, so a left tap on the first page or
                    // a right tap on the last page sends nothing.
                    if (mOnCountEventListener != null && position > 0) {
                        mOnCountEventListener.onLeftArrowClicked();
                    }
                }
            });

            rightArrowTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnCountEventListener != null && position < mPageCount - 1) {
                        mOnCountEventListener.onRightArrowClicked();
                    }
                }
            });

            // Arrows show only when navigation is on and there are at least two pages; INVISIBLE
            // rather than GONE keeps their space, so the buttons do not shift between pages.
            if (mNavigationShow && mPageCount > 1) {
                // Right navigation
                if (position < mPageCount - 1) {
                    rightArrowTv.setVisibility(View.VISIBLE);
                } else {
                    rightArrowTv.setVisibility(View.INVISIBLE);
                }

                // Left navigation
                if (position > 0) {
                    leftArrowTv.setVisibility(View.VISIBLE);
                } else {
                    leftArrowTv.setVisibility(View.INVISIBLE);
                }
            } else {
                leftArrowTv.setVisibility(View.INVISIBLE);
                rightArrowTv.setVisibility(View.INVISIBLE);
            }

            // Item range shown on this page
            int startIdx = position * ITEM_COUNT_PER_PAGE;
            int endIdx = startIdx + ITEM_COUNT_PER_PAGE;
            // Last page may hold fewer items
            if (mPageCount == position + 1 && mItems.size() % ITEM_COUNT_PER_PAGE != 0) {
                endIdx = startIdx + (mItems.size() % ITEM_COUNT_PER_PAGE);
            }

            for (int i = startIdx; i < endIdx; i++) {
                View itemView = inflater.inflate(R.layout.clicker_item, null);
                final ToggleButton itemTb = (ToggleButton) itemView.findViewById(R.id.clicker_item_tb);

                // Each button gets a quarter of the screen width after 60dp is taken off: on a
                // 1080px-wide screen at density 3, 60dp is 180px and each button is (1080 - 180) /
                // 4 = 225px.
                int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics());
                ViewGroup.LayoutParams params = itemTb.getLayoutParams();
                params.width = (mContext.getResources().getDisplayMetrics().widthPixels - padding_in_px) / ITEM_COUNT_PER_PAGE;
                itemTb.setLayoutParams(params);

                // The same label is set for the text, on and off states, so toggling changes only
                // the checked look, not the text.
                itemTb.setText(mItems.get(i).count + mContext.getString(R.string.cha));
                itemTb.setTextOn(mItems.get(i).count + mContext.getString(R.string.cha));
                itemTb.setTextOff(mItems.get(i).count + mContext.getString(R.string.cha));

                // is label selected before
                if (mItems.get(i).isSelected) {
                    itemTb.setChecked(true);
                } else {
                    itemTb.setChecked(false);
                }

                // ITEM_IDX indexes the whole item list, not the slot within the page, and is
                // reported as clickIndex along with the page position.
                final int ITEM_IDX = i;
                itemTb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnCountEventListener != null) {
                            mOnCountEventListener.onCountClicked(mItems.get(ITEM_IDX), position, ITEM_IDX);
                        }
                    }
                });
                clickerContainerLL.addView(itemView);
            }
        }
        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
        // notifyDataSetChanged instead of keeping the existing views.
        return POSITION_NONE;
    }
}
