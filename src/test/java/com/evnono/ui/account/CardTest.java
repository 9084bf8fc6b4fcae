/*
 * Tests the bank card screen and the card setting screen against the stub server, steering which
 * branch the screen takes by changing server state between steps. A user with a card sees it and
 * can move on to the setting screen. A user lacking verification is sent to verify first. A user
 * without a card goes straight to the setting screen, binds a card with an SMS code and a trade
 * password, and returns to the card screen. Helpers imported from LoginTest and SecurityTest
 * click, fill, read the next started screen and run the code button's countdown.
 */
package com.evnono.ui.account;

import static com.evnono.ui.account.LoginTest.click;
import static com.evnono.ui.account.LoginTest.fill;
import static com.evnono.ui.account.LoginTest.next;
import static com.evnono.ui.account.SecurityTest.as;
import static com.evnono.ui.account.SecurityTest.countdown;
import static com.evnono.ui.account.SecurityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.evnono.AppTest;
import com.evnono.model.AccountInfo;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bound bank card and binding a new one. */
public class CardTest extends AppTest {

    @Test
    public void cardShowsTheBoundCardAndModifyOpensTheSetting() throws Exception {
        login();
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        idle();
        assertEquals("张三", text(card, R.id.real_name));
        assertEquals("中国工商银行", text(card, R.id.bank));
        assertEquals("广东省深圳市", text(card, R.id.location));
        assertEquals("深圳科技园支行", text(card, R.id.branch_bank));
        assertEquals("6222020200112233445", text(card, R.id.account));
        click(card, R.id.btn_modify);
        Intent setting = shadowOf(card).getNextStartedActivity();
        assertEquals(CardSettingActivity.class.getName(), setting.getComponent().getClassName());
        // The setting screen gets the real name and the server's bank list as extras, and the card
        // screen finishes as it hands over.
        assertEquals("张三", setting.getStringExtra(CardSettingActivity.EXTRA_REAL_NAME));
        assertEquals(server.banks, setting.getSerializableExtra(CardSettingActivity.EXTRA_KEY_BANKS));
        assertTrue(card.isFinishing());
    }

    @Test
    public void cardLeadsToRealNameThenMobileVerificationFirst() throws Exception {
        // Switches the session to a user who has neither the real-name nor the mobile
        // verification.
        as(server, "wangwu");
        String[] messages = {"您未实名认证，请先进行实名认证", "您未手机认证，请先进行手机认证"};
        Class<?>[] screens = {AuthenticationActivity.class, MobileAuthenticationActivity.class};
        // The first round shows the real-name prompt; a real name is set on the server before the
        // second round, which then stops at mobile verification, proving that real name is checked
        // first.
        for (int i = 0; i < 2; i++) {
            CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(messages[i], shadowOf(dialog).getMessage().toString());
            // The positive button opens the matching verification screen and finishes the card
            // screen.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(screens[i].getName(), next(card));
            assertTrue(card.isFinishing());
            server.user("wangwu").realName = "王五";
        }
    }

    @Test
    public void withoutCardTheSettingBindsOneWithItsSmsCode() throws Exception {
        login();
        // With the demo user's card removed, the card screen opens the setting screen on its own
        // instead of showing a card.
        server.user("demo").bankCard = null;
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        idle();
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(CardSettingActivity.class.getName(), intent.getComponent().getClassName());
        CardSettingActivity setting = Robolectric.buildActivity(CardSettingActivity.class, intent).setup().get();
        assertEquals("张三", text(setting, R.id.real_name));
        Spinner bank = (Spinner) setting.findViewById(R.id.spinner_bank);
        Spinner province = (Spinner) setting.findViewById(R.id.spinner_province);
        Spinner city = (Spinner) setting.findViewById(R.id.spinner_city);
        // The bank spinner holds exactly one entry per bank in the server's list.
        assertEquals(server.banks.size(), bank.getCount());
        bank.setSelection(4);
        province.setSelection(3);
        // Idle lets the province choice refill the city spinner, which then shows the first city
        // of that province.
        idle();
        assertEquals("浙江省", province.getSelectedItem());
        assertEquals("杭州市", city.getSelectedItem());

        // click returns the message shown; with the branch field empty, submit is refused whatever
        // else is filled.
        assertEquals("请填写开户行支行", click(setting, R.id.submit));
        click(setting, R.id.btn_mobile_code);
        // countdown runs between the two requests so the code button can be used again; the
        // server's outbox then holds both messages.
        countdown(setting);
        click(setting, R.id.btn_mobile_code);
        countdown(setting);
        assertEquals(2, server.outbox.size());

        fill(setting, R.id.branch_bank, "杭州西湖支行");
        fill(setting, R.id.bank_account, "6225880166667777");
        fill(setting, R.id.confirm, "6225880166667777");
        // The most recent code the server sent to the user's number is the one entered.
        fill(setting, R.id.check_code, server.lastCode("13800138000"));
        fill(setting, R.id.password, "pay000");
        // A wrong trade password refuses the bind; every other field stays filled, so only the
        // password changes for the retry.
        assertEquals("交易密码错误", click(setting, R.id.submit));
        fill(setting, R.id.password, "pay123");
        click(setting, R.id.submit);
        assertTrue(AccountInfo.getInstance().hasBindBankCard);
        // A successful bind sets the account's card flag and the application's refresh flag for
        // the card screen.
        assertTrue(MyApplication.getInstance().cardActivityRefresh);
        assertTrue(setting.isFinishing());
        intent = shadowOf(setting).getNextStartedActivity();
        // The setting screen finishes and starts the card screen with FLAG_ACTIVITY_SINGLE_TOP
        // alone, so a card screen already on top would be reused.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());

        // Built from that intent, the card screen shows the bank at spinner position 4, the
        // province and city joined with no space, and the entered account number.
        card = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
        idle();
        assertEquals("招商银行", text(card, R.id.bank));
        assertEquals("浙江省杭州市", text(card, R.id.location));
        assertEquals("6225880166667777", text(card, R.id.account));
    }
}
