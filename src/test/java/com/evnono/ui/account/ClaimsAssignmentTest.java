/*
 * Tests the claims assignment screen, whose three pager tabs list claims the user can offer,
 * claims on offer and claims sold, against the stub server. Static helpers read rows the way each
 * list's adapter builds them, click rows and tabs, fake a pull gesture, fill the transfer and
 * revoke dialogs, and copy or count the server's transfer records; ClaimsBuyTest reuses several of
 * them. The tests move claims between tabs through the dialogs and check that each action reloads
 * the right lists and switches to the page where the claim now appears. They also check that a
 * load-more after a failed page still fetches the next page.
 */
package com.evnono.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.ui.R;
import com.evnono.ui.common.ViewPagerContent;
import com.evnono.ui.invest.InvestDetailActivity;
import com.evnono.util.JsonFileCacheUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

public class ClaimsAssignmentTest extends AppTest {

    static ListView list(ViewPagerContent pager) {
        return (ListView) pager.getView();
    }

    /** The claim rows of a list as the adapter builds them, headers and footers left out. */
    static List<View> rows(ViewPagerContent pager) {
        return rows(list(pager));
    }

    /**
     * The adapter's count includes headers and footers, so the loop starts after the headers and
     * stops before the footers; each row is built fresh with getView, and an empty list gives an
     * empty result.
     */
    static List<View> rows(ListView list) {
        ListAdapter a = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(a.getView(i, null, list));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The first claim row showing this loan name. */
    static View row(ViewPagerContent pager, String borrowName) {
        for (View row : rows(pager)) {
            // The first match wins; if no row has the name, an AssertionError naming it fails the
            // test.
            if (text(row, R.id.borrow_name).equals(borrowName)) return row;
        }
        throw new AssertionError("no row " + borrowName);
    }

    /** Clicks a row as the list does, by its position under the header. */
    static void click(ListView list, int row) {
        // performItemClick gets the view, the adapter position shifted by the header count, and
        // the row index as id, which is what a real tap on the list passes.
        list.performItemClick(rows(list).get(row), list.getHeaderViewsCount() + row, row);
    }

    /** Taps a label of the slider. */
    static void tab(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.slider)).getChildAt(index).performClick();
        // Idle lets the page change and any load it starts finish before the caller reads the
        // lists.
        idle();
    }

    static int page(ClaimsAssignmentActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    static void touch(View v, int action, float y) {
        // Builds one event at x 10 and the given y, with down and event times of 0, and sends it
        // through the view's normal touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Offers or sells each claim that stands in this state n times more, as copies. */
    public static void copyClaims(PlatformServer server, String status, int n) {
        // Iterates over a copy because copies are appended to server.transfers inside the loop,
        // and iterating the live list would throw ConcurrentModificationException. Each copy takes
        // the current list size plus one as its id.
        for (PlatformServer.Transfer t : new ArrayList<PlatformServer.Transfer>(server.transfers)) {
            // Only records in the given status run the inner loop, n times each; every field but
            // the id is copied.
            for (int i = 0; t.status.equals(status) && i < n; i++) {
                PlatformServer.Transfer copy = new PlatformServer.Transfer();
                copy.id = String.valueOf(server.transfers.size() + 1);
                copy.bid = t.bid;
                copy.seller = t.seller;
                copy.buyer = t.buyer;
                copy.status = t.status;
                copy.addTime = t.addTime;
                copy.buyTime = t.buyTime;
                copy.remark = t.remark;
                copy.price = t.price;
                server.transfers.add(copy);
            }
        }
    }

    /** How many claims stand in this state, of this seller or, with null, of anyone. */
    public static int claims(PlatformServer server, String status, String seller) {
        int n = 0;
        for (PlatformServer.Transfer t : server.transfers) {
            // A null seller counts every record in that state; otherwise only records of that
            // seller are counted.
            n += t.status.equals(status) && (seller == null || t.seller.equals(seller)) ? 1 : 0;
        }
        return n;
    }

    ClaimsAssignmentActivity start() {
        ClaimsAssignmentActivity activity = Robolectric.buildActivity(ClaimsAssignmentActivity.class).setup().get();
        idle();
        return activity;
    }

    static void fill(Dialog d, String... texts) {
        // Three texts mean the transfer dialog, filling amount, password and reason; two mean the
        // revoke dialog, filling password and reason. Texts pair with ids by index, then confirm
        // is clicked and idle lets the result arrive.
        int[] ids = texts.length == 3 ? new int[] {R.id.account, R.id.password, R.id.reason} : new int[] {R.id.password, R.id.reason};
        for (int i = 0; i < ids.length; i++) ((EditText) d.findViewById(ids[i])).setText(texts[i]);
        d.findViewById(R.id.confirm).performClick();
        idle();
    }

    @Test
    public void expiredLoginShowsCachedClaimsAndAsksForLogin() throws Exception {
        // A cached first page of the negotiable tab, stored under the key the screen reads, so
        // that even without a login the list shows one row.
        JSONObject cached = new JSONObject("{\"has_error\":false,\"total_page\":1,\"data\":[{\"id\":\"9\",\"borrow_nid\":\"1\",\"borrow_name\":\"缓存的债权\"}]}");
        JsonFileCacheUtil.put(RuntimeEnvironment.getApplication(), "debting_page_debting", cached);
        ClaimsAssignmentActivity activity = start();

        assertEquals("缓存的债权", text(rows(activity.negotiableClaimsPager).get(0), R.id.borrow_name));
        // The expected toast ends in a space, which showedToast must match exactly.
        assertTrue(ShadowToast.showedToast("登录过期，需重新登录 "));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void threePagesLoadRefreshLoadMoreAndOpenTheLoan() throws Exception {
        login();
        // Four extra bids by the demo user on one loan add four negotiable claims, enough to
        // overflow the first page.
        for (int i = 0; i < 4; i++) {
            PlatformServer.Bid b = new PlatformServer.Bid();
            b.id = String.valueOf(server.bids.size() + 1);
            b.loan = "20260801";
            b.user = "demo";
            b.amount = 100 + i;
            b.time = "2026-08-07 10:00:00";
            server.bids.add(b);
        }
        ClaimsAssignmentActivity activity = start();
        NegotiableClaimsPager negotiable = activity.negotiableClaimsPager;
        // The first page holds 5 rows; the fifth comes from the server's own data, with its amount
        // and its period progress.
        assertEquals(5, rows(negotiable).size());
        View last = rows(negotiable).get(4);
        assertEquals("流动资金借款", text(last, R.id.borrow_name));
        assertEquals("14000.00", text(last, R.id.account));
        assertEquals("9/12", text(last, R.id.norepay_num_borrow_period));

        ListView list = list(negotiable);
        // The footer is the adapter's last item, and its first child is the load-more view.
        TextView footer = (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
        // The click wrapped in offline gets no page; the next click must still load the second
        // page, bringing the total to 7, and a third click finds nothing more, shows a toast and
        // hides the footer.
        offline(footer::performClick);
        idle();
        footer.performClick();
        idle();
        assertEquals(7, rows(negotiable).size());
        footer.performClick();
        idle();
        assertEquals("已全部加载", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, footer.getVisibility());

        // The four added bids are removed, then a pull from y 10 to y 300 starts a refresh, which
        // reloads the list to the 3 original rows.
        server.bids.subList(server.bids.size() - 4, server.bids.size()).clear();
        touch(list, MotionEvent.ACTION_DOWN, 10);
        touch(list, MotionEvent.ACTION_MOVE, 300);
        touch(list, MotionEvent.ACTION_UP, 300);
        idle();
        assertEquals(3, rows(negotiable).size());

        assertEquals("教育培训借款", text(rows(negotiable).get(2), R.id.borrow_name));
        // Clicking row 2 opens the invest detail screen with that claim's loan id as invest_id.
        click(list, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("20260801", detail.getStringExtra("invest_id"));

        // Tapping the second label moves the pager to page 1, where the offered claim shows its
        // amount; the third tab shows the buyer of a sold claim.
        tab(activity, 1);
        assertEquals(1, page(activity));
        assertEquals("1050.00", text(row(activity.negotiatingClaimsPager, "小微企业经营借款"), R.id.account));
        tab(activity, 2);
        assertEquals("lisi", text(row(activity.negotiatedClaimsPager, "教育培训借款"), R.id.buy_username));
    }

    @Test
    public void offeredAndSoldTabsLoadMoreAfterAFailedPage() throws Exception {
        login();
        // Five copies of each offered and sold record give both tabs more rows than one page
        // holds.
        copyClaims(server, "offered", 5);
        copyClaims(server, "sold", 5);
        ClaimsAssignmentActivity activity = start();
        tab(activity, 1);
        ListView negotiating = list(activity.negotiatingClaimsPager);
        // One page holds 5 rows; after a failed and then a successful load, the list holds every
        // offered claim of the demo user.
        assertEquals(5, rows(negotiating).size());
        offline(() -> loadMore(negotiating));
        loadMore(negotiating);
        assertEquals(claims(server, "offered", "demo"), rows(negotiating).size());
        tab(activity, 2);
        ListView negotiated = list(activity.negotiatedClaimsPager);
        assertEquals(5, rows(negotiated).size());
        offline(() -> loadMore(negotiated));
        loadMore(negotiated);
        assertEquals(claims(server, "sold", "demo"), rows(negotiated).size());
    }

    @Test
    public void transferChecksAmountShowsRefusalsAndOffersTheClaim() throws Exception {
        login();
        ClaimsAssignmentActivity activity = start();
        NegotiableClaimsPager negotiable = activity.negotiableClaimsPager;
        rows(negotiable).get(2).findViewById(R.id.transfer_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TransferClaimsDialog);
        // An empty amount is refused locally and the dialog stays open.
        fill(dialog, "", "pay123", "");
        assertEquals("未填写转让金额", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A wrong password closes the dialog with the refusal and adds no transfer, so the server
        // still holds its 5 records.
        fill(dialog, "3000", "pay000", "");
        assertEquals("支付密码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(5, server.transfers.size());

        rows(negotiable).get(2).findViewById(R.id.transfer_btn).performClick();
        fill(dialog, "3000", "pay123", "急需资金");
        assertTrue(ShadowToast.showedToast("转让信息发布成功"));
        // The new offer is appended at index 5 with the posted price and reason.
        PlatformServer.Transfer t = server.transfers.get(5);
        assertEquals("offered", t.status);
        assertEquals("急需资金", t.remark);
        assertEquals(3000, t.price, 0);
        // After the offer the screen switches to page 1, where the claim shows its price, and the
        // negotiable list drops that row, leaving 2.
        assertEquals(1, page(activity));
        assertEquals("3000.00", text(row(activity.negotiatingClaimsPager, "教育培训借款"), R.id.account));
        assertEquals(2, rows(negotiable).size());
    }

    @Test
    public void revokeNeedsReasonShowsRefusalAndReturnsTheClaim() throws Exception {
        login();
        ClaimsAssignmentActivity activity = start();
        tab(activity, 1);
        NegotiatingClaimsPager negotiating = activity.negotiatingClaimsPager;
        assertEquals("小微企业经营借款", text(rows(negotiating).get(0), R.id.borrow_name));
        rows(negotiating).get(0).findViewById(R.id.revocation_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TransferCancelDialog);
        // An empty reason is refused before posting and the dialog stays open.
        fill(dialog, "pay123", "");
        assertEquals("未填写撤销理由", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        fill(dialog, "pay000", "不想转了");
        assertEquals("支付密码不正确", ShadowToast.getTextOfLatestToast());
        // With the wrong password the record with id 3 is still offered.
        assertEquals("offered", server.transfer("3").status);

        rows(negotiating).get(0).findViewById(R.id.revocation_btn).performClick();
        fill(dialog, "pay123", "不想转了");
        assertEquals("债权转让撤销成功", ShadowToast.getTextOfLatestToast());
        // Revoking marks the record cancelled and returns the screen to page 0, where the claim
        // can be offered again, raising that list to 4 rows; the emptied tab shows a single
        // placeholder TextView.
        assertEquals("cancelled", server.transfer("3").status);
        assertEquals(0, page(activity));
        assertEquals(4, rows(activity.negotiableClaimsPager).size());
        assertEquals("暂无记录", ((TextView) rows(negotiating).get(0)).getText().toString());
    }
}
