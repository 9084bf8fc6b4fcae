/*
 * Drives the auto-invest screens through Robolectric against the server that AppTest provides. The
 * status screen either asks for a login or loads the user's auto-bid settings. Its submit button
 * opens the edit screen, which posts the settings, and the status screen shows them once it
 * resumes. The edit screen is built from the very intent the status screen started, so it sees
 * whatever extras were put there. The select and check helpers set spinners and checkboxes
 * directly, without taps.
 */
package com.evnono.ui.account;

import static com.evnono.ui.account.ChargeWithdrawTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnono.AppTest;
import com.evnono.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AutoInvestTest extends AppTest {

    @Test
    public void withoutTokenLoginIsAskedAndCancelCloses() throws Exception {
        // With no login, setup alone triggers the login request; idle lets the queued work run so
        // the login toast exists before it is read.
        AutoInvestActivity a = Robolectric.buildActivity(AutoInvestActivity.class).setup().get();
        idle();
        assertEquals("请您先登录", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Returning the cancel code from the login screen must finish the status screen.
        shadowOf(a).receiveResult(login, LoginActivity.RESULT_CODE_CANCEL, null);
        assertTrue(a.isFinishing());

        // A fresh screen is needed because the first is finishing; login() is called after the
        // request has started, so the OK result triggers a load that now succeeds and shows the
        // disabled state.
        a = Robolectric.buildActivity(AutoInvestActivity.class).setup().get();
        login = shadowOf(a).getNextStartedActivityForResult().intent;
        login();
        shadowOf(a).receiveResult(login, LoginActivity.RESULT_CODE_OK, null);
        idle();
        assertEquals("未启用", text(a, R.id.textview_switch));
    }

    /**
     * The posted value is derived from this position, so the test expects, for example, position 2
     * in the first month spinner to be stored as min_loan_term 3.
     */
    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
    }

    /**
     * setChecked fires the button's change listener as a tap would, so the screen reacts just as
     * if the user had checked the box.
     */
    private static void check(Activity a, int id) {
        ((CompoundButton) a.findViewById(id)).setChecked(true);
    }

    @Test
    public void settingsArePostedAndShownOnReturn() throws Exception {
        login();
        // The controller is kept so that the same status screen can be paused, stopped and later
        // restarted, proving it reloads on return.
        ActivityController<AutoInvestActivity> c = Robolectric.buildActivity(AutoInvestActivity.class).setup();
        AutoInvestActivity a = c.get();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main).getVisibility());
        assertEquals("未启用", text(a, R.id.textview_switch));
        assertEquals(View.GONE, a.findViewById(R.id.queue_info).getVisibility());
        // With nothing set yet, the amount line shows the available-balance label instead of a
        // sum.
        assertEquals("帐户可用余额", text(a, R.id.bid_amount));
        a.findViewById(R.id.submit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping mimic the status screen going to the back while the edit screen is
        // in front.
        c.pause().stop();

        DoAutoInvestActivity d = Robolectric.buildActivity(DoAutoInvestActivity.class, edit).setup().get();
        assertTrue(((CompoundButton) d.findViewById(R.id.radiobutton_off)).isChecked());
        d.findViewById(R.id.radiobutton_on).performClick();
        // Choosing bid-by-amount must leave invest_remain unchecked; submitting with no amount is
        // then refused with a toast.
        d.findViewById(R.id.invest_by_number).performClick();
        assertFalse(((CompoundButton) d.findViewById(R.id.invest_remain)).isChecked());
        d.findViewById(R.id.submit).performClick();
        assertEquals("按金额投标需要确认金额", ShadowToast.getTextOfLatestToast());
        EditText amount = (EditText) d.findViewById(R.id.invest_by_number_edittext);
        amount.setText("30");
        d.findViewById(R.id.submit).performClick();
        idle();
        // The amount 30 gets past the empty check but is refused with the 50 floor; the toast is
        // read after idle, once the submit's queued work has run.
        assertEquals("投标金额设置不能低于50元", ShadowToast.getTextOfLatestToast());

        amount.setText("200");
        d.findViewById(R.id.radiobutton_by_month).performClick();
        select(d, R.id.spinner_month_1, 2);
        select(d, R.id.spinner_month_2, 5);
        check(d, R.id.repay_method_checkbox);
        select(d, R.id.spinner_repay, 1);
        check(d, R.id.return_rate_checkboxs);
        select(d, R.id.spinner_interest_1, 9);
        select(d, R.id.spinner_interest_2, 14);
        check(d, R.id.overdue_checkbox);
        select(d, R.id.spinner_count, 2);
        check(d, R.id.credit_checkbox);
        ((EditText) d.findViewById(R.id.edittext_credit_from)).setText("10");
        ((EditText) d.findViewById(R.id.edittext_credit_to)).setText("100");
        d.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
        // The demo user's stored settings; each posted field is compared by its key.
        JSONObject auto = server.user("demo").auto;
        String[] keys = {"enable_auto_bid", "bid_type", "enable_term", "min_loan_term", "max_loan_term", "enable_repay_method",
                "repay_method", "enable_return_rate", "min_return_rate", "max_return_rate", "enable_overdue_count",
                "max_overdue_count", "enable_credit_score", "min_credit_score", "max_credit_score"};
        // Values line up with the keys by index. Spinner positions 2, 5, 9 and 14 are expected as
        // 3, 6, 10 and 15, one more than the position; the repay spinner at position 1 gives 2,
        // while the overdue spinner at position 2 gives 2.
        int[] values = {1, 1, 1, 3, 6, 1, 2, 1, 10, 15, 1, 2, 1, 10, 100};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], auto.getInt(keys[i]));
        }
        assertEquals(200, auto.getDouble("bid_amount"), 0);

        // Restarting and resuming the kept controller makes the status screen reload, now in the
        // enabled state with the queue block and the queue id the server stored.
        c.restart().resume();
        idle();
        assertEquals("已启用", text(a, R.id.textview_switch));
        assertEquals(View.VISIBLE, a.findViewById(R.id.queue_info).getVisibility());
        assertEquals("2", text(a, R.id.cur_person_count));
        assertEquals(auto.getString("queuing_id"), text(a, R.id.queuing_id));
        // All summary fields are joined with | into one string so a single assertion shows every
        // mismatch; the amount has two decimals and each range is the posted min and max.
        assertEquals("按金额投标|￥200.00|3-6个月|按月还息到期还本|10%-15%|10-100|不超过2次", text(a, R.id.bid_type) + "|"
                + text(a, R.id.bid_amount) + "|" + text(a, R.id.loan_duration_range) + "|" + text(a, R.id.repay_method) + "|"
                + text(a, R.id.return_rate_range) + "|" + text(a, R.id.credit_range) + "|" + text(a, R.id.overdue_count));
    }
}
