/*
 * Tests the paged record lists (charges, withdrawals, funds) and the three investment lists. Each
 * test adds server rows, opens a screen, checks the text of its first row, then pages with
 * loadMore until the all-loaded toast appears and compares the row count. open resets toasts
 * first, so loadAll cannot stop on a toast from an earlier screen. Without a token every list
 * toasts that the login has expired and starts LoginActivity for a result.
 */
package com.evnono.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.model.Invest;
import com.evnono.ui.R;
import com.evnono.ui.invest.InvestDetailActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

public class MoneyListsTest extends AppTest {

    private static ListView open(Class<? extends Activity> screen) {
        ShadowToast.reset();
        Activity a = Robolectric.buildActivity(screen).setup().get();
        idle();
        return (ListView) a.findViewById(R.id.list);
    }

    /**
     * Loads more, as the user does, until the screen says all is loaded; returns the rows. The
     * first try fails with the network down, and no page may be lost for it.
     */
    private static int loadAll(ListView list) {
        // The first loadMore runs offline and fails, so the next call must fetch the same page
        // again; a screen that moved to the next page on failure would end with fewer rows than
        // expected.
        offline(() -> loadMore(list));
        // The limit of 20 tries makes a screen that never reports all-loaded fail the assertion
        // below instead of looping.
        for (int i = 0; i < 20 && !"已全部加载".equals(ShadowToast.getTextOfLatestToast()); i++) {
            loadMore(list);
        }
        assertEquals("已全部加载", ShadowToast.getTextOfLatestToast());
        // Headers and footers are excluded; for charges, 5 added rows plus the 2 demo rows in the
        // seed give 7.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text of view id in the list's first row. */
    private static String first(ListView list, int id) {
        // Position 1 is taken as the first row, which holds only while the list has one header
        // view ahead of it; a null convertView makes the adapter build a fresh row.
        return ((TextView) list.getAdapter().getView(1, null, list).findViewById(id)).getText().toString();
    }

    private static void add(List<PlatformServer.Rec> list, double amount) {
        PlatformServer.Rec r = new PlatformServer.Rec();
        // The id counts up from the list's size, so each added record gets the next number.
        r.id = String.valueOf(list.size() + 1);
        r.user = "demo";
        r.type = "线上充值";
        r.method = "快捷支付";
        r.status = "审核中";
        r.bank = "中国工商银行";
        r.account = "6222020200112233445";
        r.date = "2026-12-15 10:00:00";
        r.amount = amount;
        list.add(r);
    }

    @Test
    public void recordListsLoadMorePages() throws Exception {
        login();
        for (int i = 1; i <= 5; i++) {
            // The fifth charge (500) and fifth withdrawal (300) are added last and appear as the
            // first rows, matching the assertions below.
            add(server.charges, 100 * i);
            add(server.withdrawals, 60 * i);
        }
        ListView list = open(ChargeListActivity.class);
        assertEquals("￥500.00", first(list, R.id.charge_money));
        assertEquals("线上充值", first(list, R.id.type));
        assertEquals(7, loadAll(list));

        list = open(WithdrawListActivity.class);
        assertEquals("￥300.00", first(list, R.id.number));
        assertEquals("审核中", first(list, R.id.cash_status));
        assertEquals(7, loadAll(list));

        int funds = 0;
        // Only demo's fund records are counted, since the list shows the logged-in user's rows.
        for (PlatformServer.Rec r : server.funds) funds += r.user.equals("demo") ? 1 : 0;
        list = open(FundListActivity.class);
        PlatformServer.Rec last = server.funds.get(server.funds.size() - 1);
        while (!last.user.equals("demo")) last = server.funds.get(server.funds.indexOf(last) - 1);
        assertEquals(last.type, first(list, R.id.type));
        assertEquals(String.format("￥%.2f", last.available), first(list, R.id.available_amount));
        assertEquals(funds, loadAll(list));
    }

    @Test
    public void listsWithoutLoginAskForIt() {
        Class<?>[] screens = {ChargeListActivity.class, WithdrawListActivity.class, FundListActivity.class,
                MyInvestingActivity.class, MyInvestActivity.class, MyBackInvestActivity.class};
        for (Class<?> screen : screens) {
            ShadowToast.reset();
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            idle();
            assertTrue(ShadowToast.showedToast("登录已过期，请重新登录"));
            // The login screen is started for a result, so it is read from the for-result queue.
            Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        }
    }

    @Test
    public void myInvestmentListsLoadMoreAndOpenTheLoan() throws Exception {
        login();
        // loan, screen, its rows for demo in the seed, a view of the first row (the newest bid) and its text
        Object[][] cases = {{"20261201", MyInvestingActivity.class, 2, R.id.investment_amount, "500.00"},
                {"20260801", MyInvestActivity.class, 4, R.id.loan_purpose, "教育培训借款"},
                {"20260301", MyBackInvestActivity.class, 1, R.id.loan_purpose, "个人消费借款"}};
        for (Object[] c : cases) {
            // Five bids of 100 to 500 are added to the case's loan each round, so the expected
            // count is the seeded rows plus five, e.g. 2 + 5 = 7 for the first case.
            for (int i = 1; i <= 5; i++) {
                PlatformServer.Bid b = new PlatformServer.Bid();
                b.id = String.valueOf(server.bids.size() + 1);
                b.loan = (String) c[0];
                b.user = "demo";
                b.amount = 100 * i;
                b.time = "2026-12-15 10:00:00";
                server.bids.add(b);
            }
            ListView list = open((Class<? extends Activity>) c[1]);
            assertEquals(c[4], first(list, (Integer) c[3]));
            // The empty-record view sits beside the list in the same parent and is hidden when
            // rows exist.
            assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.textview_no_record).getVisibility());
            assertEquals(5 + (int) c[2], loadAll(list));
            // Clicking the first row opens InvestDetailActivity with an Invest extra whose id is
            // the loan of that row.
            list.performItemClick(null, 1, 0);
            Intent detail = shadowOf((Activity) list.getContext()).getNextStartedActivity();
            assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(c[0], ((Invest) detail.getSerializableExtra(InvestDetailActivity.EXTRA_KEY_INVEST)).id);
        }
    }
}
