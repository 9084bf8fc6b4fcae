/*
 * Turns touches into a 3 x 3 pattern lock. onTouchEvent records the finger position and adds each
 * block whose centre lies within a third of a cell of the finger to the ordered selected list,
 * reporting each one. When the finger lifts, it joins the list into the pattern string for the
 * listener. onDraw reads the same list, the drawing flag and the last touch point to paint rings,
 * dots, joining lines and a trailing line to the finger. showError turns the colour red and
 * schedules clearError. A new ACTION_DOWN cancels that timer and starts an empty pattern at once.
 */
package com.evnono.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evnono.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码: 3 x 3 blocks numbered 0 to 8, row by row. Dragging a finger over them joins them with a
 * line; each block reached is reported by onBlockSelected, and lifting the finger reports the
 * pattern, the block numbers in the order drawn (for example "03678"), by onGestureEvent.
 */
public class GestureLock extends View {

    public interface OnGestureEventListener {
        void onGestureEvent(String pattern);

        void onBlockSelected(int position);
    }

    /**
     * How long a wrong pattern stays shown in red when the finger does not come back sooner.
     */
    private static final int ERROR_SHOW_TIME = 1000;

    private OnGestureEventListener onGestureEventListener;
    /**
     * Blocks in the order reached; it never holds a block twice because onTouchEvent checks
     * contains first, so a pattern has at most nine digits.
     */
    private List<Integer> selected = new ArrayList<Integer>();
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; only then do moves add blocks and
     * onDraw draw the line to the finger.
     */
    private boolean drawing;
    /**
     * While set, reset keeps the list, so the red pattern stays on screen.
     */
    private boolean error;
    private float touchX, touchY;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor;

    private Runnable clearError = new Runnable() {
        @Override
        public void run() {
            // The flag must drop before reset is called, otherwise reset would keep the list and
            // the red pattern would never go away.
            error = false;
            reset();
        }
    };

    public GestureLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedColor = getResources().getColor(R.color.theme_color);
    }

    public void setOnGestureEventListener(OnGestureEventListener listener) {
        onGestureEventListener = listener;
    }

    /**
     * Clears the pattern so a new one can be drawn. A pattern shown by showError stays until the
     * next touch or until ERROR_SHOW_TIME has passed.
     */
    public void reset() {
        drawing = false;
        // With a wrong pattern shown, only drawing stops here; the list is emptied later when
        // clearError calls this again with the flag down.
        if (!error) {
            selected.clear();
        }
        invalidate();
    }

    /**
     * Shows the pattern just drawn in red.
     */
    public void showError() {
        error = true;
        invalidate();
        // Removing any pending clearError first restarts the full delay on repeated calls, so an
        // earlier post cannot cut the new display short.
        removeCallbacks(clearError);
        postDelayed(clearError, ERROR_SHOW_TIME);
    }

    private float cellSize() {
        // The grid is square and sized by the shorter side; a 300 x 450 view gives 100-pixel
        // cells.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int block) {
        // The first term centres the grid along the longer side; for 300 x 450, block 4 has x = 0
        // + 1.5 * 100 = 150 and centerY gives 75 + 150 = 225.
        return (getWidth() - 3 * cellSize()) / 2 + (block % 3 + 0.5f) * cellSize();
    }

    private float centerY(int block) {
        return (getHeight() - 3 * cellSize()) / 2 + (block / 3 + 0.5f) * cellSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch drops the pending clear and the red state at once, so the new attempt
            // starts from an empty grid.
            removeCallbacks(clearError);
            error = false;
            selected.clear();
            drawing = true;
            // a block under the finger counts at once
        case MotionEvent.ACTION_MOVE:
            if (drawing) {
                // All nine blocks are checked on every event, so blocks within reach in the same
                // event are added in index order; with 100-pixel cells, the finger must be closer
                // than about 33.3 pixels to a centre.
                for (int i = 0; i < 9; i++) {
                    if (!selected.contains(i)
                            && Math.hypot(touchX - centerX(i), touchY - centerY(i)) < cellSize() / 3) {
                        selected.add(i);
                        if (onGestureEventListener != null) {
                            onGestureEventListener.onBlockSelected(i);
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // An UP without a DOWN that started drawing reports nothing, and an empty selection is
            // never reported.
            if (drawing) {
                drawing = false;
                if (!selected.isEmpty() && onGestureEventListener != null) {
                    StringBuilder pattern = new StringBuilder();
                    // Each block is one digit from 0 to 8, so the joined string can be read back
                    // unambiguously.
                    for (int block : selected) {
                        pattern.append(block);
                    }
                    onGestureEventListener.onGestureEvent(pattern.toString());
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel goes through reset, so a pattern shown by showError stays red until its timer
            // runs.
            reset();
            break;
        }
        // Redrawing after every event keeps the trailing line under the finger.
        invalidate();
        // Claiming every event, including DOWN, is what makes the MOVE and UP events of the same
        // gesture arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With 100-pixel cells, the ring radius is 30, the filled dot 10 and the stroke 3; the
        // stroke never goes below 2 pixels.
        float radius = cellSize() * 0.3f;
        int color = error ? Color.RED : selectedColor;
        paint.setStrokeWidth(Math.max(2, radius / 10));

        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(on ? color : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), radius, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), radius / 3, paint);
            }
        }

        paint.setColor(color);
        // Lines join consecutive entries, so the path follows drawing order, not block numbers.
        for (int i = 1; i < selected.size(); i++) {
            int a = selected.get(i - 1);
            int b = selected.get(i);
            canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
        }
        // The loose line to the finger shows only while a gesture is in progress.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
