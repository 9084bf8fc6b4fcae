/*
 * Small working stand-in for PullToRefreshView, a pull-to-refresh LinearLayout from a sample
 * project the app was built with, which no package registry serves. Written from its caller: a
 * vertical layout holding the page; pulling the page down by more than PULL_DISTANCE dp while it is
 * at its top and letting go calls OnRefreshListener.onRefresh() and shows "正在刷新..." in a header
 * until onRefreshComplete().
 */
package com.zs.pulltorefreshtest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullToRefreshView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE = 60;

    private OnRefreshListener onRefreshListener;
    private TextView header;
    private boolean refreshing;
    private float downY;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(0, padding, 0, padding);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        // The children from the layout come after it.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    /**
     * Takes over the touch from the page when it is pulled down while at its top.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return !refreshing && ev.getAction() == MotionEvent.ACTION_MOVE
                && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && !getChildAt(getChildCount() - 1).canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        float pulled = ev.getY() - downY;
        boolean far = pulled > PULL_DISTANCE * getResources().getDisplayMetrics().density;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            header.setText(far ? "松开立即刷新" : "下拉刷新");
            header.setVisibility(pulled > 0 ? VISIBLE : GONE);
            break;
        case MotionEvent.ACTION_UP:
            if (far) {
                refreshing = true;
                header.setText("正在刷新...");
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh();
                }
            } else {
                header.setVisibility(GONE);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            header.setVisibility(GONE);
            break;
        }
        return true;
    }
}
