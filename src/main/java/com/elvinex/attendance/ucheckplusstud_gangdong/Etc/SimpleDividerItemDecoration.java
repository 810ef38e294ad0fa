/*
 * Draws a drawable line beneath each RecyclerView row except the last. getItemOffsets reserves a
 * gap under each such row equal to the divider's intrinsic height, and onDrawOver paints the
 * drawable into that gap after the rows are drawn. Both use the same last-position test, so the
 * reserved space and the painted lines stay matched.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Etc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_gangdong.R;

/**
 * 리스트 행 사이에 얇은 구분선(line_divider)을 그린다.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Its intrinsic height sets both the reserved gap and the drawn line's thickness.
     */
    private Drawable mDivider;

    public SimpleDividerItemDecoration(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 마지막 행 아래에는 구분선이 없다.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            // Only the bottom inset is set; rows keep no extra space on the other three sides.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's content width, inside the left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts below the child's bottom margin, which places it inside the gap reserved by
            // getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
