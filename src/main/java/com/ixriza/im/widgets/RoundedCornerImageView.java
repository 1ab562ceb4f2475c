/*
 * Clips an image view's drawing to a rounded rectangle the size of the view, with the same radius
 * at all four corners. The radius comes from an XML attribute or defaults to 5dp. setRadius
 * replaces it at runtime and redraws. Each onDraw rebuilds the clip from the current width and
 * height, so size changes need no extra handling.
 */
package com.ixriza.im.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixriza.chat.res.common.R;

public class RoundedCornerImageView extends AppCompatImageView {
    private final Path path = new Path();
    private final RectF rectF = new RectF(0,0,0,0);
    private final PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private float radius;
    /**
     * Eight values, an x and y radius for each corner as Path.addRoundRect expects. They always
     * equal radius.
     */
    private float[] radii;

    public RoundedCornerImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context, attrs);
    }

    private int dp2px(final float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 5dp at density 2.75 gives 13.75 + 0.5, which
        // truncates to 14.
        return (int) (dpValue * scale + 0.5f);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView);
        radius = typedArray.getDimension(R.styleable.RoundedCornerImageView_radius, dp2px(5f));
        radii = new float[]{radius,radius,radius,radius,radius,radius,radius,radius};
        typedArray.recycle();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init(context, attrs);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Adds anti-alias and bitmap-filter flags to everything drawn on this canvas.
        canvas.setDrawFilter(filter);
        // The path is reused across frames, so it must be cleared, or rectangles from earlier
        // sizes would pile up in the clip.
        path.reset();
        int w = getWidth();
        int h = getHeight();
        rectF.set(0,0,w,h);
        path.addRoundRect(rectF,radii, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Builds a fresh array. invalidate then leads to onDraw, which rebuilds the clip with the
        // new corners.
        radii = new float[]{radius,radius,radius,radius,radius,radius,radius,radius};
        invalidate();
    }
}
