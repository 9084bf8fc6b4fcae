/*
 * Robolectric tests that drive the invest tab's two pager pages, loans at index 0 and claims at
 * index 1, against the seeded state of the inherited server. The helpers find a page, its list and
 * a row bound straight from the adapter, then click it, while the inherited idle, offline,
 * loadMore, pull and login steps move requests along. To see what shows before an answer arrives,
 * a test points ShadowPausedAsyncTask at a list so background work waits, then switches back to
 * running at once and replays the held tasks. Expected ids, amounts and counts follow the seed and
 * the server's pages of five rows.
 */
package com.evnono.ui.invest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.model.Invest;
import com.evnono.ui.R;
import com.evnono.ui.account.AutoInvestActivity;
import com.evnono.ui.account.ClaimsAssignmentTest;
import com.evnono.ui.account.ClaimsBuyActivity;
import com.evnono.ui.account.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class InvestTabTest extends AppTest {

    /**
     * The activity from the latest startTab; page() and the started-activity checks read it, so
     * each test must call startTab before them.
     */
    private InvestClaimsListActivity tab;

    private InvestClaimsListActivity startTab() {
        tab = Robolectric.buildActivity(InvestClaimsListActivity.class).setup().get();
        // idle runs what the start queued, so the views already reflect any answer that came back
        // during setup.
        idle();
        return tab;
    }

    private View page(int i) {
        // Relies on the pager keeping its pages as children in page order.
        return ((ViewPager) tab.findViewById(R.id.viewpager)).getChildAt(i);
    }

    private static ListView list(View page) {
        return (ListView) page.findViewById(R.id.list);
    }

    /** The row at position pos as the list binds it; position 0 is the pull header. */
    private static View row(ListView list, int pos) {
        // With no view to reuse, the adapter binds a new view on each call, so a returned row is a
        // separate copy and clicks on it reach only that copy's listeners; on the loans page
        // position 1 is the banner and the last position the load-more footer.
        return list.getAdapter().getView(pos, null, list);
    }

    private static void click(ListView list, int pos) {
        // The position is passed as the row id as well.
        list.performItemClick(row(list, pos), pos, pos);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void loansPageShowsCacheThenFreshListRefreshesLoadsMoreAndOpensRows() {
        // Nothing cached: the banner row alone, and no load-more until a person asks for it.
        List<Runnable> pending = new ArrayList<>();
        // Requests from the first start are held in pending, so the toast check below sees the
        // activity before any answer.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        startTab();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Running at once again before the replay means tasks started by the replayed ones also
        // finish within this step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pending.forEach(Runnable::run);
        idle();
        ListView list = list(page(0));
        // header, banner, 5 loans of 8, footer
        assertEquals(8, list.getAdapter().getCount());
        View first = row(list, 2);
        assertEquals("20261201", text(first, R.id.invest_id));
        assertEquals("50000.00", text(first, R.id.loan));
        assertEquals("12%", text(first, R.id.interest));
        assertEquals("6个月", text(first, R.id.time));

        click(list, 1);
        assertEquals(AutoInvestActivity.class.getName(),
                shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        click(list, 2);
        Intent detail = shadowOf(tab).getNextStartedActivity();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("20261201", ((Invest) detail.getSerializableExtra("invest")).id);

        // The failed load must not move the page on: 11 is 8 plus the last 3 loans from page two,
        // and a request for page three would bring none.
        offline(() -> loadMore(list));
        loadMore(list);
        assertEquals(11, list.getAdapter().getCount());
        loadMore(list);
        // A third load finds nothing more and ends in the all-loaded toast.
        assertEquals("已全部加载", ShadowToast.getTextOfLatestToast());

        // The first loan is gone on the server: the next start shows the cached list while its own
        // request is out, then the answer; a pull refreshes as well.
        server.loans.remove(0);
        // pending still holds the tasks already run at the first start; without clearing they
        // would run a second time.
        pending.clear();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        tab = startTab();
        ListView cached = list(page(0));
        // With the new request held back, row 2 still shows the first loan from the cache.
        assertEquals("20261201", ((Invest) cached.getAdapter().getItem(2)).id);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pending.forEach(Runnable::run);
        idle();
        assertEquals("20261202", ((Invest) cached.getAdapter().getItem(2)).id);
        server.loans.remove(0);
        pull(cached);
        assertEquals("20261203", ((Invest) cached.getAdapter().getItem(2)).id);
    }

    @Test
    public void claimsPageAsksForLoginAndCancelGoesBackToLoans() throws Exception {
        startTab();
        ((ViewGroup) tab.findViewById(R.id.slider)).getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您未登录，请先登录", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, ((ViewPager) tab.findViewById(R.id.viewpager)).getCurrentItem());

        ((ViewGroup) tab.findViewById(R.id.slider)).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Robolectric only records the started intent, so the test logs in through the inherited
        // helper and delivers the result the login screen would give.
        login();
        shadowOf(tab).receiveResult(login, LoginActivity.RESULT_CODE_OK, null);
        idle();
        // Two rows of the count are the pull header and the load-more footer; the rest are the
        // claims on sale.
        assertEquals(3, list(page(1)).getAdapter().getCount() - 2);
    }

    @Test
    public void claimsPageListsClaimsAndBuysOne() throws Exception {
        login();
        startTab();
        ((ViewGroup) tab.findViewById(R.id.slider)).getChildAt(1).performClick();
        idle();
        ListView list = list(page(1));
        // Pull header, three claims and the load-more footer.
        assertEquals(5, list.getAdapter().getCount());
        View own = row(list, 3);
        assertEquals("1050.00", text(own, R.id.loan));
        assertEquals("20260701", text(own, R.id.invest_id));
        click(list, 3);
        // A claim row passes only the loan id, unlike a loan row, which passes the whole Invest
        // object.
        assertEquals("20260701", shadowOf(tab).getNextStartedActivity().getStringExtra("invest_id"));

        own.findViewById(R.id.buy_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        idle();
        // Confirming with the password field left empty gives this toast.
        assertEquals("未填写交易密码", ShadowToast.getTextOfLatestToast());

        row(list, 1).findViewById(R.id.buy_btn).performClick();
        assertEquals("4100.0", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.account));
        buy("wrong");
        assertEquals("支付密码不正确", ShadowToast.getTextOfLatestToast());
        // Each attempt clicks the buy button again, so buy() fills in the dialog just opened.
        row(list, 1).findViewById(R.id.buy_btn).performClick();
        buy("pay123");
        assertEquals("债权购买成功", ShadowToast.getTextOfLatestToast());
        Intent bought = shadowOf(tab).getNextStartedActivity();
        assertEquals(ClaimsBuyActivity.class.getName(), bought.getComponent().getClassName());
        assertEquals("demo", server.transfer("5").buyer);

        // Nothing left for sale: the claims page shows its own no-records text, not the loans page's.
        server.transfers.clear();
        pull(list);
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.textview_no_record).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, page(0).findViewById(R.id.textview_no_record).getVisibility());
    }

    @Test
    public void claimsPageLoadsMoreAfterAFailedPage() throws Exception {
        login();
        ClaimsAssignmentTest.copyClaims(server, "offered", 2);
        startTab();
        ((ViewGroup) tab.findViewById(R.id.slider)).getChildAt(1).performClick();
        idle();
        ListView list = list(page(1));
        offline(() -> loadMore(list));
        loadMore(list);
        // The expected count is every offered claim plus header and footer, so every page must
        // have arrived, the one that first failed included on retry.
        assertEquals(ClaimsAssignmentTest.claims(server, "offered", null) + 2, list.getAdapter().getCount());
    }

    /**
     * Fills the password into the most recent dialog and confirms; idle lets the request finish so
     * its toast is there to read.
     */
    private static void buy(String password) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.confirm).performClick();
        idle();
    }

    @Test
    public void investListScreenListsLoans() {
        InvestListActivity a = Robolectric.buildActivity(InvestListActivity.class).setup().get();
        idle();
        ListView list = (ListView) a.findViewById(R.id.list);
        // The same eight rows as the loans page: header, banner, the first five loans and footer.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("20261201", ((Invest) list.getAdapter().getItem(2)).id);
        assertEquals(View.GONE, a.findViewById(R.id.textview_no_record).getVisibility());
        offline(() -> loadMore(list));
        loadMore(list);
        assertEquals(11, list.getAdapter().getCount());
    }
}
