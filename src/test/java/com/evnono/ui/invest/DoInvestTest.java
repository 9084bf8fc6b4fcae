/*
 * Robolectric tests for placing a bid from a loan's invest screen against the stub server. invest
 * opens the screen the way a user does, through the detail screen's invest button, so
 * DoInvestActivity receives the intent that screen builds. submit fills the amount and password,
 * taps submit and returns the latest toast. The tests cover the field checks and refusals, a
 * successful bid that updates the balances, and an account with no trade password.
 */
package com.evnono.ui.invest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evnono.AppTest;
import com.evnono.model.AccountInfo;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.account.TradePasswordActivity;
import com.evnono.util.MoneyUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DoInvestTest extends AppTest {

    /** Opens the loan's detail and taps its invest button, as a logged-in user does. */
    private static DoInvestActivity invest(String loan) {
        // Needs a logged-in user: the detail screen's button only starts DoInvestActivity after
        // login.
        InvestDetailActivity detail = InvestDetailTest.start(InvestDetailActivity.class, "invest_id", loan);
        return Robolectric.buildActivity(DoInvestActivity.class,
                InvestDetailTest.clickAndGetStarted(detail, R.id.do_invest)).setup().get();
    }

    /**
     * Returns the latest toast, which is an earlier one if this submit showed none.
     */
    private static String submit(DoInvestActivity a, String amount, String password) {
        ((EditText) a.findViewById(R.id.invest_amount)).setText(amount);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.submit).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void investChecksItsFieldsAndShowsRefusals() throws Exception {
        login();
        DoInvestActivity a = invest("20261201");
        assertEquals("未填写填资金额", submit(a, "", ""));
        assertEquals("投资金额数值不合法", submit(a, "abc", ""));
        assertEquals("交易密码不正确", submit(a, "100", "wrong"));
        assertEquals("投资金额不能少于50.0元", submit(a, "10", "pay123"));
        // A second loan is used to reach the upper limit of 5000.
        assertEquals("投资金额不能多于5000.0元", submit(invest("20261202"), "6000", "pay123"));
        // The server already holds one bid by this user on this loan, so a count of 1 shows that
        // none of the refused submits recorded a bid.
        assertEquals(1, countBids("demo", "20261201"));
    }

    private int countBids(String user, String loan) {
        int n = 0;
        for (stubserver.PlatformServer.Bid b : server.bids) {
            if (b.user.equals(user) && b.loan.equals(loan)) n++;
        }
        return n;
    }

    @Test
    public void investSucceedsAndUpdatesTheBalances() throws Exception {
        login();
        double before = server.user("demo").available;
        DoInvestActivity a = invest("20261201");
        ((EditText) a.findViewById(R.id.invest_amount)).setText("100");
        ((EditText) a.findViewById(R.id.password)).setText("pay123");
        View button = a.findViewById(R.id.submit);
        button.performClick();
        // A second tap while the bid is out sends nothing.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals("投标成功", ShadowToast.getTextOfLatestToast());
        // Once the answer has arrived, the button is enabled again.
        assertTrue(button.isEnabled());
        assertEquals(2, countBids("demo", "20261201"));
        // For example, an available balance of 1000 becomes 900, both in AccountInfo and in the
        // shown amount.
        assertEquals(before - 100, AccountInfo.getInstance().availableAmount, 0.001);
        assertEquals(MoneyUtil.formatWithTwoDecimal(before - 100),
                InvestDetailTest.text(a.findViewById(R.id.main), R.id.available_amount));
        assertTrue(MyApplication.getInstance().accountActivityRefresh);
    }

    @Test
    public void withoutTradePasswordItOffersToSetOne() throws Exception {
        login();
        // Clearing the password on the server makes the bid refused with a prompt to set one.
        server.user("demo").tradePassword = null;
        DoInvestActivity a = invest("20261201");
        assertEquals("请先设置交易密码", submit(a, "100", "pay123"));
        assertEquals("您未设置交易密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TradePasswordActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Confirming the dialog starts the password screen and finishes the invest screen.
        assertTrue(a.isFinishing());
    }
}
