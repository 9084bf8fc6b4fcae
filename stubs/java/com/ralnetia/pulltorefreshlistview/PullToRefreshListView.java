/*
 * Small working stand-in for PullToRefreshListView of the pull-to-refresh list library the app was
 * built with, which no package registry serves. Written from its callers: a ListView with a header
 * row that, pulled down by more than PULL_DISTANCE dp while the list is at its top and let go,
 * calls OnRefreshListener.onRefresh() and shows "正在刷新..." until onRefreshComplete().
 */
package com.ralnetia.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    static final int PULL_DISTANCE = 60;

    private OnRefreshListener onRefreshListener;
    private TextView header;
    private boolean canPullDown = true;
    private boolean refreshing;
    /** Where the pull started, or -1 when no pull is going on. */
    private float downY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = row(context);
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerRow.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addHeaderView(headerRow, null, false);
    }

    /** A hidden centred text line, used for the header and the footer. */
    static TextView row(Context context) {
        TextView text = new TextView(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(0, padding, 0, padding);
        text.setGravity(Gravity.CENTER);
        text.setVisibility(GONE);
        return text;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    /**
     * True when the first row under the header, which has no height while hidden, is fully shown.
     */
    private boolean atTop() {
        return getChildCount() == 0
                || getFirstVisiblePosition() <= getHeaderViewsCount() && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canPullDown && !refreshing) {
            int action = ev.getAction();
            if (downY < 0 && atTop()
                    && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                downY = ev.getY();
            }
            float pulled = downY < 0 ? 0 : ev.getY() - downY;
            boolean far = pulled > PULL_DISTANCE * getResources().getDisplayMetrics().density;
            switch (action) {
            case MotionEvent.ACTION_MOVE:
                header.setText(far ? "松开立即刷新" : "下拉刷新");
                header.setVisibility(pulled > 0 ? VISIBLE : GONE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (far && action == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else {
                    header.setVisibility(GONE);
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
