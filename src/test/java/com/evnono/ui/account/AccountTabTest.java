/*
 * Tests AccountActivity as the account tab. The screen is built with MainActivity as its parent,
 * as inside the tab host, and the demo user usually logs in first against the server. The tests
 * cover saved figures shown before the fetch, refresh by pull, refetch on resume after a
 * withdrawal or a new login, and the screens started by each row. They also cover the charge
 * dialog, logout with confirmation, and a rejected token sending the user to login.
 */
package com.evnono.ui.account;

import static com.evnono.ui.account.LoginTest.click;
import static com.evnono.ui.account.LoginTest.fill;
import static com.evnono.ui.account.LoginTest.next;
import static com.evnono.ui.account.SecurityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evnono.AppTest;
import com.evnono.model.AccountInfo;
import com.evnono.ui.MainActivity;
import com.evnono.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformServer;

/** The account tab inside the tab host. */
public class AccountTabTest extends AppTest {
    MainActivity main;

    /** The tab host, on the account tab, and the tab's screen with the host as its parent. */
    ActivityController<AccountActivity> tab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.check(R.id.btn_account);
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class);
        // The parent is set before any lifecycle call, so started screens and dialogs are expected
        // to go through main, as next(main) and the dialog context check below require.
        shadowOf(c.get()).setParent(main);
        return c;
    }

    AccountActivity start() {
        // Runs the full create, start and resume sequence.
        return tab().setup().get();
    }

    @Test
    public void showsCachedAccountThenFreshOneAndRefreshesOnPull() throws Exception {
        login();
        AccountInfo.getInstance().availableAmount = 1;
        AccountInfo.getInstance().save();
        // Only create runs and its request result waits for idle, so the saved value of 1 shows
        // first as "1.00".
        AccountActivity account = tab().create().get();
        assertEquals("1.00", text(account, R.id.available_money));
        assertEquals(View.VISIBLE, account.findViewById(R.id.main).getVisibility());
        idle();
        assertEquals("demo", text(account, R.id.username));
        double available = server.user("demo").available;
        assertEquals(String.format("%.2f", available), text(account, R.id.available_money));

        // Raising the server's balance means only a new fetch can show the higher figure.
        server.user("demo").available += 100;
        View pull = account.findViewById(R.id.main);
        long t = SystemClock.uptimeMillis();
        // DOWN at y 10, moves to 100 and 400, release at 400: a 390-pixel pull on the main view.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {10, 100, 400, 400};
        for (int i = 0; i < 4; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 50, ys[i], 0));
        }
        idle();
        assertEquals(String.format("%.2f", available + 100), text(account, R.id.available_money));
    }

    @Test
    public void backOnTheTabAfterAWithdrawalOrANewLoginShowsTheFreshFigures() throws Exception {
        login();
        ActivityController<AccountActivity> c = tab().setup();
        AccountActivity account = c.get();
        idle();
        PlatformServer.User demo = server.user("demo");
        // Pausing the tab first, as opening another screen does, so the following resume has to
        // refetch.
        c.pause();
        WithdrawActivity w = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        idle();
        // lastCaptcha is the code of the captcha the withdraw screen fetched during the idle
        // above.
        ChargeWithdrawTest.submit(w, "100", "pay123", server.lastCaptcha);
        c.resume();
        idle();
        // demo is the server's live record, so its balance already includes the withdrawal.
        assertEquals(String.format("%.2f", demo.available), text(account, R.id.available_money));

        click(account, R.id.logout_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        c.pause();
        // The server balance changes while logged out, so the login's reply carries the extra
        // 0.45.
        demo.available += 0.45;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        fill(login, R.id.username, "demo");
        fill(login, R.id.password, "demo123");
        fill(login, R.id.check_code, server.lastCaptcha);
        click(login, R.id.login_btn);
        // The login's own figures show at once, whole, while the fresh copy is asked for.
        List<Runnable> held = new ArrayList<Runnable>();
        // The executor is swapped only after the click, so the login request has already run;
        // later tasks are only collected in held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        c.resume();
        // The figure comes from the login's own data, with the added 0.45, before any refetch
        // runs.
        assertEquals("31346.45", text(account, R.id.all_money));
        // Resume starts exactly one task, the account refetch, which stays unrun in held.
        assertEquals(1, held.size());
    }

    @Test
    public void rowsOpenTheirScreensAndChargeTellsToUseTheWebSite() throws Exception {
        login();
        AccountActivity account = start();
        idle();
        // Rows and screens pair by index; next(main) must return the matching class name, so each
        // row starts its screen through the host.
        int[] rows = {R.id.withdraw_btn, R.id.zdtb, R.id.zjmx, R.id.charge_list, R.id.withdraw_list, R.id.tbzdxm,
                R.id.wskxm, R.id.yhkxm, R.id.zqzr, R.id.zqgm, R.id.profile_row};
        Class<?>[] screens = {WithdrawActivity.class, AutoInvestActivity.class, FundListActivity.class,
                ChargeListActivity.class, WithdrawListActivity.class, MyInvestingActivity.class, MyInvestActivity.class,
                MyBackInvestActivity.class, ClaimsAssignmentActivity.class, ClaimsBuyActivity.class, SafeActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(account, rows[i]);
            assertEquals(screens[i].getName(), next(main));
        }
        // Charge opens a message dialog instead of a screen.
        click(account, R.id.charge_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("移动端暂不支持，请您用电脑登录示例官网进行充值", shadowOf(dialog).getMessage().toString());
        // The dialog's context wraps the host, not the tab screen.
        assertEquals(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void logoutAsksThenGoesHomeAndClearsTheAccount() throws Exception {
        login();
        AccountActivity account = start();
        idle();
        assertEquals("account_tab", main.getTabHost().getCurrentTabTag());
        click(account, R.id.logout_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出账户", shadowOf(dialog).getMessage().toString());
        // Only the positive button confirms the logout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("home_tab", main.getTabHost().getCurrentTabTag());
        assertNull(AccountInfo.getInstance().token);
    }

    @Test
    public void staleTokenSendsToLoginAndALoginRefetches() throws Exception {
        // No login here, so the server does not accept this token.
        AccountInfo.getInstance().token = "stale";
        AccountActivity account = start();
        idle();
        assertEquals(account.getString(R.string.err_invalid_token), ShadowToast.getTextOfLatestToast());
        // Rejecting the token also clears it from the account.
        assertNull(AccountInfo.getInstance().token);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        login();
        // The result goes to the account screen itself, which must fetch again with the new token
        // on idle.
        shadowOf(account).receiveResult(login.intent, LoginActivity.RESULT_CODE_OK, null);
        idle();
        assertEquals("demo", text(account, R.id.username));
    }
}
