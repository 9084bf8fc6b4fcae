/*
 * A top bar built as a compound view. The constructor inflates widget_top_nav into this
 * LinearLayout and keeps the back button, title and loading views. It sets the title from the
 * top_nav title attribute. Each public method then acts on one of those kept views, and the bar's
 * own click listener stays separate from the back button's.
 */
package com.evnono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnono.ui.R;

/**
 * 顶部导航栏: a back button on the left (hidden until setLeftButton), the title in the middle, taken
 * from the XML attribute title or setTitle, and a loading indicator on the right.
 */
public class TopNavigator extends LinearLayout {

    private View leftBtn;
    private TextView titleView;
    private View progressBar;

    public TopNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout makes the inflated views its children, so the findViewById
        // calls below find them here.
        LayoutInflater.from(context).inflate(R.layout.widget_top_nav, this, true);
        leftBtn = findViewById(R.id.left_btn);
        titleView = (TextView) findViewById(R.id.title);
        progressBar = findViewById(R.id.pb_refresh);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.top_nav);
        // When the attribute is absent, getString gives null and the title starts empty until
        // setTitle.
        titleView.setText(a.getString(R.styleable.top_nav_title));
        a.recycle();
    }

    /**
     * Shows the back button and sets its click listener.
     */
    public void setLeftButton(View.OnClickListener listener) {
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Drawables around the title text, by resource id (0 for none).
     */
    public void setTitleDrawables(int left, int top, int right, int bottom) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /**
     * Click on the bar itself (outside the back button).
     */
    public void setTopOnClickListener(View.OnClickListener listener) {
        // This is the listener of the whole bar, so a tap on the back button goes to the back
        // button's listener instead.
        setOnClickListener(listener);
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        // GONE rather than INVISIBLE, so the hidden indicator takes no space in the bar.
        progressBar.setVisibility(View.GONE);
    }
}
