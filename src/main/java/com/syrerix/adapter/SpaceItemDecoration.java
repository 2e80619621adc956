/*
 * Spaces items in a two-column grid, with columns chosen by adapter position: even is left, odd is
 * right. Outer sides get the full space and the inner sides get half, so two neighbours add up to
 * one full gap. For example, with space 20, position 0 gets left 20, right 10, top 20, bottom 10.
 */
package com.syrerix.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = space;
        outRect.right = space;
        outRect.top = space / 2;
        outRect.bottom = space / 2;

        // 获取当前position
        int position = parent.getChildAdapterPosition(view);
        // 如果是偶数,说明是左边的item
        if (position % 2 == 0) {
            outRect.left = space;
            outRect.right = space / 2;
        }// 奇数,右边的item
        else {
            outRect.left = space / 2;
            outRect.right = space;
        }

        // Only positions 0 and 1, the first row, get a full top margin.
        if (position < 2) {
            outRect.top = space;
        }


    }
}
