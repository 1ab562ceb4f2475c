/*
 * Draws the view's text twice. First it draws an outline pass with a separate stroke paint, then
 * the superclass draws the normal fill on top, so the outline shows around the glyphs. Stroke
 * width and color are read from XML attributes once, at construction. The stroke paint is created
 * on the first draw and is reused after that.
 */
package com.ixriza.im.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixriza.chat.res.common.R;

/**
 * A text view that draws an outline stroke behind its text.
 */
public class ImStrokeTextView extends AppCompatTextView {
    private TextPaint strokeTextPaint;
    private float strokeWidth;
    private int strokeColor;

    public ImStrokeTextView(Context context) {
        this(context, null);
    }

    public ImStrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImStrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Copies text size, typeface and alpha from the view's own paint on every call. This keeps the
     * outline in step with text changes made after construction.
     */
    private void drawStrokeText(Canvas canvas) {
        if(strokeTextPaint == null) {
            strokeTextPaint = new TextPaint();
        }
        TextPaint textPaint = getPaint();
        strokeTextPaint.setTextSize(textPaint.getTextSize());
        strokeTextPaint.setTypeface(textPaint.getTypeface());
        strokeTextPaint.setStrokeWidth(strokeWidth);
        strokeTextPaint.setColor(strokeColor);
        strokeTextPaint.setAlpha(textPaint.getAlpha());
        strokeTextPaint.setStyle(Paint.Style.STROKE);
        String text = getText().toString();
        int gravity = getGravity();
        // START carries the LEFT bits, so it takes the left branch. CENTER_HORIZONTAL matches
        // neither flag and falls to the centered branch.
        boolean isLeft = (gravity&Gravity.LEFT) == Gravity.LEFT;
        boolean isRight = (gravity&Gravity.RIGHT) == Gravity.RIGHT;
        float x;
        float y = getBaseline();
        // The text sits between the paddings and compound drawables, as super.onDraw lays it out.
        int left = getCompoundPaddingLeft();
        int right = getWidth() - getCompoundPaddingRight();
        if(isLeft) {
            x = left;
            canvas.drawText(text, x, y, strokeTextPaint);
        } else if(isRight) {
            // Right-aligned example: width 200 without padding and text width 120 give x = 80.
            x = right - strokeTextPaint.measureText(text);
            canvas.drawText(text, x, y, strokeTextPaint);
        } else {
            // Any gravity that is neither left nor right is centered, e.g. width 200 without
            // padding and text width 120 give x = 40.
            x = left + (right - left - strokeTextPaint.measureText(text)) / 2;
            canvas.drawText(text, x, y, strokeTextPaint);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImStrokeTextView);
        // The attribute is rounded to whole pixels, and the fallback is not scaled by density.
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.ImStrokeTextView_imStrokeWidth, 8); // 默认为8px
        strokeColor = typedArray.getColor(R.styleable.ImStrokeTextView_imStrokeColor, context.getResources().getColor(R.color.stroke_view_black));
        // The TypedArray goes back to its pool here, so it must not be read afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline must be drawn first so the fill covers its inner half. Reversing the two
        // calls would paint the stroke over the letters.
        drawStrokeText(canvas);
        super.onDraw(canvas);
    }
}
