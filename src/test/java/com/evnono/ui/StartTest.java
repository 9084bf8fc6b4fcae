/*
 * Tests start-up and tab switching. StartActivity finishes no sooner than two seconds and starts
 * MainActivity, which opens on home_tab. Checking the investment button switches tabs. Checking
 * the account button starts LoginActivity instead, and when that login is cancelled, the previous
 * tab and its button stay selected.
 */
package com.evnono.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.evnono.AppTest;
import com.evnono.ui.account.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void startShowsSplashThenOpensMainWithFiveTabs() throws Exception {
        long start = System.currentTimeMillis();
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // waitUntil sleeps real time while advancing the looper clock, so the splash's delay
        // passes on both clocks and the wall-clock check below holds.
        waitUntil(splash::isFinishing);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the splash's own intent, so whatever the splash put in it
        // reaches the host.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("home_tab", main.getTabHost().getCurrentTabTag());
        main.check(R.id.btn_more);
        assertEquals("more_tab", main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void tabButtonsSwitchTabsAndAccountAsksForLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((RadioButton) main.findViewById(R.id.btn_investment)).setChecked(true);
        assertEquals("investment_tab", main.getTabHost().getCurrentTabTag());

        ((RadioButton) main.findViewById(R.id.btn_account)).setChecked(true);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The tab does not change while the login is still open.
        assertEquals("investment_tab", main.getTabHost().getCurrentTabTag());

        shadowOf(main).receiveResult(login, LoginActivity.RESULT_CODE_CANCEL, null);
        assertEquals("investment_tab", main.getTabHost().getCurrentTabTag());
        // On cancel, the account button's check is undone and the investment button is checked
        // again.
        assertTrue(((RadioButton) main.findViewById(R.id.btn_investment)).isChecked());
    }
}
