/*
 * Tests MainActivity's tab bar. Checking the account tab starts LoginActivity for a result, and a
 * successful result moves to account_tab with its checked icon shown. The radio bar hides when the
 * layout shrinks, as it does for the keyboard, and shows again when the layout grows back. On a
 * tab screen, the first back press shows a toast, and a second one finishes both the screen and
 * the host.
 */
package com.evnono.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.evnono.AppTest;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.home.HomeActivity;
import com.evnono.ui.invest.InvestClaimsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainTabsTest extends AppTest {

    static int topIcon(MainActivity main, int id) {
        // Index 1 of the compound drawables is the top icon; the shadow returns the resource id it
        // was made from, so _d and _n icons can be told apart.
        return shadowOf(((RadioButton) main.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void loginSuccessOpensAccountTabWithItsCheckedIcon() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.home_d, topIcon(main, R.id.btn_home));
        main.check(R.id.btn_account);
        // The account tab is not shown before the login result arrives.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(main).receiveResult(login, LoginActivity.RESULT_CODE_OK, null);
        assertEquals("account_tab", main.getTabHost().getCurrentTabTag());
        assertEquals(R.drawable.account_d, topIcon(main, R.id.btn_account));
        // Switching tabs also swaps the home button back to its unchecked icon.
        assertEquals(R.drawable.home_n, topIcon(main, R.id.btn_home));
    }

    @Test
    public void barHidesWithKeyboardAndBackTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View layout = main.findViewById(R.id.exlayout);
        View bar = main.findViewById(R.id.main_radio);
        // These are the sizes from the layout done by setup, used to shrink and restore the layout
        // below.
        int w = layout.getWidth(), h = layout.getHeight();
        // The window resizes for the keyboard (adjustResize), and back when it closes.
        layout.layout(0, 0, w, h / 2);
        assertEquals(View.GONE, bar.getVisibility());
        layout.layout(0, 0, w, h);
        assertEquals(View.VISIBLE, bar.getVisibility());

        InvestClaimsListActivity invest = Robolectric.buildActivity(InvestClaimsListActivity.class).setup().get();
        invest.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // One press only warns; the screen stays open.
        assertFalse(invest.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // After the first press on the home screen the host is still alive; the second press must
        // close both.
        assertFalse(main.isFinishing());
        home.onBackPressed();
        assertTrue(main.isFinishing() && home.isFinishing());
    }
}
