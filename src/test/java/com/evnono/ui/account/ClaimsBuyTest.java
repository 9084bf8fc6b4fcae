/*
 * Tests the bought-claims screen, whose pager shows bought claims on page 0 and claims being
 * repaid on page 1, each list loading more pages from the stub server. start opens the screen on
 * the page given by an extra. list finds the current page's ListView by its adapter type, and the
 * row, tab and click helpers come from ClaimsAssignmentTest. The tests check the rows, the loan
 * opened from a row, paging after a failed load, and the login request when there is no session.
 */
package com.evnono.ui.account;

import static com.evnono.ui.account.ClaimsAssignmentTest.click;
import static com.evnono.ui.account.ClaimsAssignmentTest.rows;
import static com.evnono.ui.account.ClaimsAssignmentTest.tab;
import static com.evnono.ui.account.ClaimsAssignmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.evnono.AppTest;
import com.evnono.ui.R;
import com.evnono.ui.invest.InvestDetailActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

public class ClaimsBuyTest extends AppTest {

    ClaimsBuyActivity start(int page) {
        // The extra chooses the page the pager opens on.
        Intent intent = new Intent().putExtra(ClaimsBuyActivity.EXTRA_CURRENT_INDEX, page);
        ClaimsBuyActivity activity = Robolectric.buildActivity(ClaimsBuyActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The list of the current page, which must be the one given, found by the adapter it shows. */
    static ListView list(ClaimsBuyActivity activity, int index, Class<?> adapter) {
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Fails at once if the pager is not on the expected page.
        assertEquals(index, viewPager.getCurrentItem());
        // The list is matched by the adapter it wraps rather than by child order; the cast expects
        // the wrapper that ListView uses when headers or footers are added.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ListView list = (ListView) viewPager.getChildAt(i);
            if (list.getAdapter() != null && adapter.isInstance(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())) return list;
        }
        throw new AssertionError("no list of " + adapter);
    }

    @Test
    public void opensOnNamedPageListsBoughtClaimsAndOpensTheLoan() throws Exception {
        login();
        ClaimsBuyActivity activity = start(1);
        View repaying = rows(list(activity, 1, ClaimsRepayingAdapter.class)).get(0);
        assertEquals("流动资金借款", text(repaying, R.id.borrow_name));
        assertEquals("按月还息到期还本", text(repaying, R.id.borrow_style));
        // wait_times shows how many repayments remain.
        assertEquals("9", text(repaying, R.id.wait_times));

        tab(activity, 0);
        ListView bought = list(activity, 0, ClaimsBoughtAdapter.class);
        View row = rows(bought).get(0);
        assertEquals("lisi", text(row, R.id.username));
        assertEquals("14100.00", text(row, R.id.account));
        // The buy time is shown to the minute, with the seconds dropped.
        assertEquals("2026-11-20 10:00", text(row, R.id.buy_time));
        // Clicking the first bought row opens the invest detail screen with the claim's loan id as
        // invest_id.
        click(bought, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("20260901", detail.getStringExtra("invest_id"));
    }

    @Test
    public void boughtAndRepayingPagesLoadMoreAfterAFailedPage() throws Exception {
        login();
        // demo's one bought claim five times more, so each page has 6 rows
        for (PlatformServer.Bid b : new ArrayList<PlatformServer.Bid>(server.bids)) {
            // Only the demo user's bids that carry a transfer are copied, 5 times each; the loop
            // walks a copy of the list because it appends to it.
            for (int i = 0; b.transfer != null && b.user.equals("demo") && i < 5; i++) {
                PlatformServer.Bid copy = new PlatformServer.Bid();
                copy.id = String.valueOf(server.bids.size() + 1);
                copy.loan = b.loan;
                copy.user = b.user;
                copy.time = b.time;
                copy.transfer = b.transfer;
                copy.amount = b.amount;
                copy.from = b.from;
                copy.to = b.to;
                server.bids.add(copy);
            }
        }
        ClaimsBuyActivity activity = start(0);
        ListView bought = list(activity, 0, ClaimsBoughtAdapter.class);
        // The first page holds 5 rows; the failed load must not skip the next page, so the
        // following load adds the sixth.
        assertEquals(5, rows(bought).size());
        offline(() -> loadMore(bought));
        loadMore(bought);
        assertEquals(6, rows(bought).size());
        tab(activity, 1);
        ListView repaying = list(activity, 1, ClaimsRepayingAdapter.class);
        offline(() -> loadMore(repaying));
        loadMore(repaying);
        assertEquals(6, rows(repaying).size());
    }

    @Test
    public void expiredLoginAsksForLogin() {
        ClaimsBuyActivity activity = start(0);
        assertTrue(ShadowToast.showedToast("登录过期，需重新登录 "));
        // Without a login a toast appears, the bought list holds one row, and the login screen is
        // started for a result.
        assertEquals(1, rows(list(activity, 0, ClaimsBoughtAdapter.class)).size());
        assertEquals("com.evnono.ui.account.LoginActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
