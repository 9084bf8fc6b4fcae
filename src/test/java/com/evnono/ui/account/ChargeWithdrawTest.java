/*
 * Tests the charge and withdraw screens. Charge checks the amount locally and passes it on to the
 * mobile charge screen. Withdraw loads the bound card and balance, posts the amount, trade
 * password and captcha, and reports the outcome. The open and submit helpers are shared steps, and
 * text is reused by other test classes; the server's user record and withdrawal list are read to
 * check what was posted.
 */
package com.evnono.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;
import com.evnono.ui.SuccessActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

public class ChargeWithdrawTest extends AppTest {

    /**
     * Reads a TextView's text as a String; other tests import it statically.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chargeWantsAWholeAmountThenOpensMobileCharge() {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        charge.findViewById(R.id.next_btn).performClick();
        assertEquals("充值金额未填", ShadowToast.getTextOfLatestToast());
        // An empty amount is refused with a toast and no next screen is started.
        assertNull(shadowOf(charge).getNextStartedActivity());

        ((EditText) charge.findViewById(R.id.charge_num)).setText("200");
        charge.findViewById(R.id.next_btn).performClick();
        Intent next = shadowOf(charge).getNextStartedActivity();
        assertEquals(MobileChargeActivity.class.getName(), next.getComponent().getClassName());
        // The amount travels as an int extra; since 0 is the default, reading 200 proves it was
        // passed on.
        assertEquals(200, next.getIntExtra(ChargeActivity.EXTRA_CHARGE_NUM, 0));
        MobileChargeActivity mobile = Robolectric.buildActivity(MobileChargeActivity.class, next).setup().get();
        mobile.findViewById(R.id.left_btn).performClick();
        assertTrue(mobile.isFinishing());
    }

    private WithdrawActivity open() {
        // setup runs the screen's load, and idle lets the queued requests finish so the fields are
        // filled when the screen is returned.
        WithdrawActivity w = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        idle();
        return w;
    }

    static void submit(WithdrawActivity w, String amount, String password, String code) {
        ((EditText) w.findViewById(R.id.withdraw_amount)).setText(amount);
        ((EditText) w.findViewById(R.id.password)).setText(password);
        ((EditText) w.findViewById(R.id.check_code)).setText(code);
        // Clicks even when fields are empty, so the validation messages can be tested; idle lets
        // the response arrive.
        w.findViewById(R.id.submit).performClick();
        idle();
    }

    @Test
    public void withdrawShowsTheCardAndPostsTheAmount() throws Exception {
        login();
        PlatformServer.User demo = server.user("demo");
        // The balance before withdrawing, used both for the shown balance and for the amount taken
        // off.
        double before = demo.available;
        WithdrawActivity w = open();
        assertEquals(View.VISIBLE, w.findViewById(R.id.main).getVisibility());
        assertEquals("中国工商银行", text(w, R.id.bank));
        assertEquals("张三", text(w, R.id.name));
        assertEquals(demo.bankCard, text(w, R.id.card_number));
        assertEquals(String.format("%.2f", before), text(w, R.id.balance));
        // The withdrawal fee the screen shows for this account.
        assertEquals("2.00", text(w, R.id.charge));

        // The captcha is the last one the server issued, which the screen requested during open.
        submit(w, "100", "pay123", server.lastCaptcha);
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("提现成功", next.getStringExtra(SuccessActivity.EXTRA_KEY_MSG));
        assertTrue(w.isFinishing());
        assertTrue(MyApplication.getInstance().accountActivityRefresh);
        PlatformServer.Rec rec = server.withdrawals.get(server.withdrawals.size() - 1);
        assertEquals("demo", rec.user);
        assertEquals(100, rec.amount, 0);
        // The balance falls by the amount plus the 2.00 fee: 100 + 2 = 102.
        assertEquals(before - 102, demo.available, 0.001);
    }

    @Test
    public void withdrawChecksFieldsAndTellsRefusals() throws Exception {
        login();
        WithdrawActivity w = open();
        String code = server.lastCaptcha;
        submit(w, "", "pay123", code);
        assertEquals("提现金额不能为空", ShadowToast.getTextOfLatestToast());
        submit(w, "100", "pay000", code);
        assertEquals("交易密码错误", ShadowToast.getTextOfLatestToast());
        // Neither refused submit opens another screen, and the server's withdrawal list still
        // holds 2 records after both.
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals(2, server.withdrawals.size());

        server.user("demo").bankCard = null;
        w = open();
        // Without a bound card the screen shows a toast and finishes instead of showing the form.
        assertEquals("未绑定银行卡", ShadowToast.getTextOfLatestToast());
        assertTrue(w.isFinishing());
    }
}
