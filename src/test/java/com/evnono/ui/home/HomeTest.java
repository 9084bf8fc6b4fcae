/*
 * Robolectric tests for the home screen: the figures it shows from cache and then from the server,
 * the ad gallery's page dots, pull-to-refresh, and the buttons that switch tabs in the main
 * activity. The static helpers text, dot and drag are shared with other tests in this package.
 */
package com.evnono.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.service.DataService;
import com.evnono.ui.MainActivity;
import com.evnono.ui.R;
import com.evnono.util.JsonFileCacheUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTest {

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int dot(LinearLayout dots, int i) {
        // Returns the resource id that the indicator image's drawable was created from, so a
        // focused dot can be told from an unfocused one.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    /** A finger put down at the first y and moved through the others, then lifted. */
    static void drag(View v, float... ys) {
        // Events are 20 ms apart at x 100. The finger goes down at the first y, moves through the
        // rest, and lifts at the last y.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 20, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
    }

    @Test
    public void homeShowsCachedThenFreshDataAndRefreshesOnPull() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonFileCacheUtil.put(app, DataService.HOME, new JSONObject(
                "{has_error:false,advertisements:[],total_turnover:123456,total_revenue:12}"));
        // Only create runs, so the screen shows what it read from the cache before it starts any
        // request.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
        HomeActivity home = controller.get();
        // A turnover of 123456 is shown in units of ten thousand, 12.3456 rounded to 12.35. A
        // revenue of 12 is shown with two decimals.
        assertEquals("12.35万", text(home, R.id.all_bargain) + text(home, R.id.all_bargain_unit));
        assertEquals("12.00元", text(home, R.id.all_earn) + text(home, R.id.all_earn_unit));

        controller.start().resume().visible();
        idle();
        // After start and idle, the server's figures replace the cached ones.
        assertEquals("12.70万", text(home, R.id.all_bargain) + text(home, R.id.all_bargain_unit));
        assertEquals("4086.67元", text(home, R.id.all_earn) + text(home, R.id.all_earn_unit));
        LinearLayout dots = (LinearLayout) home.findViewById(R.id.ll_page_indicator);
        // The server has three ads, so there are three dots and the first one is focused.
        assertEquals(3, dots.getChildCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(R.drawable.page_indicator_focused, dot(dots, 0));
        ((Gallery) home.findViewById(R.id.gallery)).setSelection(2);
        idle();
        assertEquals(R.drawable.page_indicator_unfocused, dot(dots, 0));
        assertEquals(R.drawable.page_indicator_focused, dot(dots, 2));

        // This leaves a single ad. The drag downward from 100 to 700 triggers a refresh, and with
        // only one ad the dots are hidden.
        server.ads.subList(1, 3).clear();
        drag(home.findViewById(R.id.main), 100, 150, 170, 700);
        idle();
        assertEquals(View.GONE, dots.getVisibility());
    }

    @Test
    public void homeRowsOpenBiddingAndSwitchMainTabs() throws Exception {
        // MainActivity is built first, so the tab switches that HomeActivity's buttons cause can
        // be read from its tab host.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.invest_btn).performClick();
        assertEquals("investment_tab", main.getTabHost().getCurrentTabTag());
        // Switching back to the home tab makes the next click show a switch of its own, not a tab
        // that was already selected.
        main.check(R.id.btn_home);
        home.findViewById(R.id.to_invest_list).performClick();
        assertEquals("investment_tab", main.getTabHost().getCurrentTabTag());
        // The account button is tapped only after login.
        login();
        home.findViewById(R.id.imageview_account).performClick();
        assertEquals("account_tab", main.getTabHost().getCurrentTabTag());

        home.findViewById(R.id.bidding).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BiddingActivity.class.getName(), next.getComponent().getClassName());
        BiddingActivity bidding = Robolectric.buildActivity(BiddingActivity.class, next).setup().get();
        idle();
        assertEquals(server.bidding, text(bidding, R.id.content));
        assertEquals(View.VISIBLE, bidding.findViewById(R.id.main).getVisibility());
    }
}
