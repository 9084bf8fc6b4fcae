/*
 * A tab strip for a ViewPager. setItems builds one equally wide label per item, and a tap on a
 * label calls setCurrentItem on the pager given to setViewPager. The bar moves only if this object
 * is also added as the pager's page-change listener. onPageScrolled then moves the offset,
 * onPageSelected recolours the labels, and onPageScrollStateChanged records whether a scroll is
 * running. onDraw paints the bar at offset times one label width along the bottom edge.
 */
package com.evnono.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnono.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip over a ViewPager: one label per page, the current one in the theme colour with a bar
 * under it that follows the pager as it scrolls. Tapping a label opens its page.
 */
public class ViewPagerSlider extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private List<TextView> labels = new ArrayList<TextView>();
    private Paint paint = new Paint();
    private int selectedColor;
    /**
     * Position of the bar in pages, for example 0.5 when halfway from page 0 to page 1.
     */
    private float offset;
    /**
     * It starts idle, so a selection before any scroll moves the bar straight away.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public ViewPagerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw unless this flag is cleared, and the bar is drawn in onDraw.
        setWillNotDraw(false);
        selectedColor = getResources().getColor(R.color.theme_color);
        paint.setColor(selectedColor);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setItems(List<String> items) {
        // Old labels go first, so the child views and labels stay the same length, which onDraw
        // relies on.
        removeAllViews();
        labels.clear();
        // 10dp of top and bottom padding, turned into whole pixels.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            TextView label = new TextView(getContext());
            label.setText(items.get(i));
            label.setTextSize(16);
            // All labels start grey; one turns to the theme colour only when onPageSelected first
            // runs.
            label.setTextColor(Color.GRAY);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, padding, 0, padding);
            final int position = i;
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every label the same share, which matches onDraw
            // dividing the width by the label count.
            addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            labels.add(label);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!labels.isEmpty()) {
            // With 360 pixels and 3 labels, each label is 120 wide, so an offset of 0.5 puts the
            // 3dp bar from 60 to 180.
            float width = getWidth() / (float) labels.size();
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(offset * width, getHeight() - height, (offset + 1) * width, getHeight(), paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left and positionOffset is 0 to 1 toward the next, so the
        // bar slides smoothly between labels.
        offset = position + positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).setTextColor(i == position ? selectedColor : Color.GRAY);
        }
        // While the pager scrolls, onPageScrolled moves the bar.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            // An idle selection gives no scroll callbacks, so the bar jumps to the page here.
            offset = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }
}
