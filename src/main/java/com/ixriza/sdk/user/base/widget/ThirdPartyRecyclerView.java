/*
 * Limits a horizontal list of login methods to a visible width of maxShowCount items, so the rest
 * scroll. After the normal measure, onMeasure widens or narrows the view to that many copies of
 * its first child plus padding, and passes the width to a listener. Any other case keeps the
 * normal measurement.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 第三方登录方式列表；横向时最多显示 maxShowCount 个，其余滑动查看
 */
public class ThirdPartyRecyclerView extends RecyclerView {
    public interface OnAdjustMaxOrientationSizeListener {
        void onAdjustMaxOrientationSize(int size);
    }

    private int maxShowCount;
    private OnAdjustMaxOrientationSizeListener adjustMaxOrientationSizeListener;

    public ThirdPartyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxShowCount() {
        return maxShowCount;
    }

    public void setMaxShowCount(int maxShowCount) {
        this.maxShowCount = maxShowCount;
        // Asks for a new layout so the new count takes effect on the next measure.
        requestLayout();
    }

    public OnAdjustMaxOrientationSizeListener getAdjustMaxOrientationSizeListener() {
        return adjustMaxOrientationSizeListener;
    }

    public void setAdjustMaxOrientationSizeListener(OnAdjustMaxOrientationSizeListener listener) {
        adjustMaxOrientationSizeListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        LayoutManager manager = getLayoutManager();
        // The cap applies only to a horizontal LinearLayoutManager with laid-out children and more
        // items than the count. Zero or less turns it off.
        if (maxShowCount <= 0 || getChildCount() == 0 || !(manager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) manager).getOrientation() != HORIZONTAL || getAdapter() == null
                || getAdapter().getItemCount() <= maxShowCount) {
            return;
        }
        View child = getChildAt(0);
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        // Every item is assumed to be as wide as the first child with its margins. Example: width
        // 48, margins 8 and 8, count 4, padding 10 and 10 gives 64 times 4 plus 20, which is 276.
        int width = (child.getMeasuredWidth() + params.leftMargin + params.rightMargin) * maxShowCount
                + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width, getMeasuredHeight());
        if (adjustMaxOrientationSizeListener != null) {
            // Called on every capped measure pass, so it may receive the same width many times.
            adjustMaxOrientationSizeListener.onAdjustMaxOrientationSize(width);
        }
    }
}
