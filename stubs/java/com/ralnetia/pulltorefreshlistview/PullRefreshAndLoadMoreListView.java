/*
 * Small working stand-in for PullRefreshAndLoadMoreListView of the pull-to-refresh list library the
 * app was built with, which no package registry serves. Written from its callers: the pull-to-refresh
 * list plus a footer row "加载更多", shown while hasMore holds (from the start, until setHasMore(false)).
 * When a person scrolls that row into view below real rows (a touch scroll or a fling), or taps it, it calls
 * OnLoadMoreListener.onLoadMore() once and shows "正在加载..." until onLoadMoreComplete(). setHasMore may be
 * called from any thread: the flag is kept at once and the footer changes on the UI thread, at once there
 * and at the next layout from elsewhere.
 */
package com.ralnetia.pulltorefreshlistview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullRefreshAndLoadMoreListView extends PullToRefreshListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private TextView footer;
    private volatile boolean hasMore = true;
    private boolean loading;
    private int scrollState = SCROLL_STATE_IDLE;

    public PullRefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = row(context);
        footer.setText("加载更多");
        footer.setVisibility(VISIBLE);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        LinearLayout footerRow = new LinearLayout(context);
        footerRow.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footerRow.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footerRow, null, false);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            footer.setVisibility(hasMore ? VISIBLE : GONE);
        }
    }

    /**
     * A flag set from another thread shows at the next layout, which the caller's
     * notifyDataSetChanged brings; a layout of its own before that would meet the rows changed.
     */
    @Override
    protected void layoutChildren() {
        footer.setVisibility(hasMore ? VISIBLE : GONE);
        super.layoutChildren();
    }

    public void onLoadMoreComplete() {
        loading = false;
        footer.setText("加载更多");
    }

    private void loadMore() {
        if (hasMore && !loading && onLoadMoreListener != null) {
            loading = true;
            footer.setText("正在加载...");
            onLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer is the last row, so it is in view when the last row is; only once real rows are
        // there, and only when a person scrolls, not when the list is laid out or set by the code.
        if (scrollState != SCROLL_STATE_IDLE && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }
}
