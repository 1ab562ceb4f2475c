/*
 * Spaces a RecyclerView grid: each item except the last in its row gets hSpace on the right, and
 * each row except the last gets vSpace below.
 */
package com.ixriza.sdk.user.base.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格间距：列之间 hSpace，行之间 vSpace，边缘不留
 */
public class UCGridItemDecoration extends RecyclerView.ItemDecoration {
    private final int hSpace;
    private final int vSpace;
    private final int span;
    private final int count;

    public UCGridItemDecoration(int hSpace, int vSpace, int span, int count) {
        this.hSpace = hSpace;
        this.vSpace = vSpace;
        // Clamped to 1, so a span of 0 or less cannot cause a division by zero in getItemOffsets.
        this.span = Math.max(span, 1);
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows round up. With 7 items in 3 columns, (7 + 3 - 1) / 3 = 3 rows, so only position 6,
        // in row 2, gets no bottom space, and positions 2 and 5, which end their rows, get no
        // right space.
        int rows = (count + span - 1) / span;
        outRect.right = position % span == span - 1 ? 0 : hSpace;
        outRect.bottom = position / span >= rows - 1 ? 0 : vSpace;
    }
}
