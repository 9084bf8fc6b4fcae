/*
 * Reports soft keyboard changes by watching its own height. onSizeChanged calls onShown when the
 * layout gets shorter and onHidden when it gets taller.
 */
package com.evnono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard opens or closes. The window is resized
 * for the keyboard, so the layout shrinks when it opens and grows back when it closes.
 */
public class ExLinearLayout extends LinearLayout {

    public interface OnSoftKeyboardListener {
        void onShown();

        void onHidden();
    }

    /**
     * Holds one listener at a time, and a null listener turns the reports off.
     */
    private OnSoftKeyboardListener onSoftKeyboardListener;

    public ExLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        onSoftKeyboardListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 at the first layout, which is no keyboard change.
        if (onSoftKeyboardListener != null && oldh != 0 && w == oldw) {
            // Only height changes at an unchanged width are treated as the keyboard, so a change
            // of width is ignored. A height equal to the old one reports nothing.
            if (h < oldh) {
                onSoftKeyboardListener.onShown();
            } else if (h > oldh) {
                onSoftKeyboardListener.onHidden();
            }
        }
    }
}
