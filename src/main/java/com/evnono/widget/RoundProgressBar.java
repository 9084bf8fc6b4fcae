/*
 * Draws a progress ring. onDraw paints a grey circle, then an arc in the theme colour covering
 * progress/max of the turn clockwise from the top, then the whole-number percentage in the middle.
 * Ring width and text size come from the RoundProgressBar styleable attributes, with
 * density-scaled defaults. setMax and setProgress store a value and invalidate.
 */
package com.evnono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evnono.ui.R;

/**
 * Round progress: a ring with the progress as an arc from the top, clockwise, and the percentage in
 * the middle.
 */
public class RoundProgressBar extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int theme;
    private float roundWidth;
    private float textSize;
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        theme = getResources().getColor(R.color.theme_color);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        // The defaults are 3dp and 12dp, turned into pixels by the display density.
        roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 3 * density);
        textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 12 * density);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke is taken off so the ring stays inside the view; a 100 x 100 view with a
        // 6-pixel stroke gives radius 47.
        float radius = Math.min(cx, cy) - roundWidth / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(theme);
        // -90 degrees is the top of the circle; progress 25 of 100 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Integer division truncates, so 2 of 3 shows "66%"; the baseline moves down a third of
        // the text size so the digits sit near the centre.
        canvas.drawText(progress * 100 / max + "%", cx, cy + textSize / 3, paint);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
