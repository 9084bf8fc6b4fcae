/*
 * Tests the security centre and the screens its rows open: login and trade passwords, real-name
 * check, mobile verification and the state icons. A test acts either as demo through login() or as
 * another seeded user through as(), which sets the token directly so the server accepts later
 * requests for that user. Each change is checked on the screen and in the server's user record;
 * click, fill and next come from LoginTest.
 */
package com.evnono.ui.account;

import static com.evnono.ui.account.LoginTest.click;
import static com.evnono.ui.account.LoginTest.fill;
import static com.evnono.ui.account.LoginTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.model.AccountInfo;
import com.evnono.ui.R;
import com.evnono.ui.SuccessActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.PlatformServer;

/** The security centre and the screens its rows open. */
public class SecurityTest extends AppTest {

    /** Gives the app a token of this stand-in user, as a login would. */
    static void as(PlatformServer server, String user) {
        // The same token must be in AccountInfo and mapped in server.tokens; building it from the
        // user name keeps tokens of different users apart.
        AccountInfo.getInstance().token = user + "-token";
        server.tokens.put(user + "-token", user);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int icon(Activity a, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons are
        // compared by resource id, not by pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the code button's countdown to show, then shortens the rest of it to one second and waits for its end. */
    static void countdown(Activity a) throws Exception {
        Button btn = (Button) a.findViewById(R.id.btn_mobile_code);
        // During the countdown the button shows the seconds-left suffix and must not be clickable.
        waitUntil(() -> btn.getText().toString().endsWith("秒后重发"));
        assertFalse(btn.isClickable());
        // remainTime is a private int field found by reflection on the activity's own class, so
        // renaming it or moving it to a superclass breaks this helper; setting it to 1 leaves one
        // tick before the button text returns to the string resource.
        Field remain = a.getClass().getDeclaredField("remainTime");
        remain.setAccessible(true);
        remain.setInt(a, 1);
        waitUntil(() -> btn.getText().toString().equals(a.getString(R.string.get_mobile_code)));
        assertTrue(btn.isClickable());
    }

    @Test
    public void safeShowsEachStateAndRowsOpenTheirScreens() throws Exception {
        login();
        SafeActivity safe = Robolectric.buildActivity(SafeActivity.class).setup().get();
        idle();
        assertEquals("已验证", text(safe, R.id.status_smrz));
        assertEquals("已验证", text(safe, R.id.status_sjyz));
        assertEquals("已绑定", text(safe, R.id.status_bdyhk));
        assertEquals(R.drawable.safe_ok, icon(safe, R.id.smrz_icon));
        assertEquals(R.drawable.safe_warn, icon(safe, R.id.pattern_icon));
        assertEquals("上次登录时间：2026-12-14 20:15:00", text(safe, R.id.last_login_time));
        // rows has six ids and screens five, so the loop covers the first five rows; the sixth is
        // checked below because its intent is needed to build the mobile screen.
        int[] rows = {R.id.dlmm, R.id.smrz, R.id.yhkbd, R.id.jymm, R.id.pattern, R.id.sjyz};
        Class<?>[] screens = {LoginPasswordActivity.class, AuthenticationActivity.class, CardActivity.class,
                TradePasswordActivity.class, PatternSettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(safe, rows[i]);
            assertEquals(screens[i].getName(), next(safe));
        }
        click(safe, R.id.sjyz);
        Intent mobile = shadowOf(safe).getNextStartedActivity();
        // Building the screen from the started intent shows the verified text with demo's seeded
        // number.
        Activity verified = Robolectric.buildActivity(MobileAuthenticationActivity.class, mobile).setup().get();
        assertEquals("您的手机已经通过认证\n认证的手机号码为:13800138000", text(verified, R.id.content));

        as(server, "wangwu");
        // The second user has no real name or card, so a new centre shows the not-verified and
        // not-bound states with the warning icon.
        safe = Robolectric.buildActivity(SafeActivity.class).setup().get();
        idle();
        assertEquals("未验证", text(safe, R.id.status_smrz));
        assertEquals("未绑定", text(safe, R.id.status_bdyhk));
        assertEquals(R.drawable.safe_warn, icon(safe, R.id.yhkbd_icon));
    }

    @Test
    public void loginPasswordChecksFieldsAndOldPasswordThenSucceeds() throws Exception {
        login();
        LoginPasswordActivity pw = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        // The device checks an empty old password, then new-password length, then the
        // confirmation; a wrong old password is caught only by the server, which sends focus back
        // to the old field.
        assertEquals("旧密码不能为空", click(pw, R.id.submit));
        fill(pw, R.id.old_password, "wrong1");
        fill(pw, R.id.new_password, "12345");
        assertEquals("密码长度不少于6个字符", click(pw, R.id.submit));
        fill(pw, R.id.new_password, "newpw1");
        fill(pw, R.id.confirm_password, "newpw2");
        assertEquals("两次输入新密码不一致", click(pw, R.id.submit));
        fill(pw, R.id.confirm_password, "newpw1");
        assertEquals("旧密码错误", click(pw, R.id.submit));
        assertTrue(pw.findViewById(R.id.old_password).isFocused());
        fill(pw, R.id.old_password, "demo123");
        click(pw, R.id.submit);
        // The server now stores the new password, and the screen finishes after starting
        // SuccessActivity with its success message.
        assertEquals("newpw1", server.user("demo").password);
        assertTrue(pw.isFinishing());
        Intent success = shadowOf(pw).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("操作成功", text(Robolectric.buildActivity(SuccessActivity.class, success).setup().get(), R.id.msg));
    }

    @Test
    public void tradePasswordChecksOldPasswordThenSucceedsAndLinksToForget() throws Exception {
        login();
        TradePasswordActivity pw = Robolectric.buildActivity(TradePasswordActivity.class).setup().get();
        click(pw, R.id.textview_forget_trade_password);
        Intent forget = shadowOf(pw).getNextStartedActivity();
        assertEquals(ForgetTradePasswordActivity.class.getName(), forget.getComponent().getClassName());
        // getFlags is compared exactly, so the forget link must set FLAG_ACTIVITY_PREVIOUS_IS_TOP
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP, forget.getFlags());
        assertEquals("旧密码不能为空", click(pw, R.id.submit));
        fill(pw, R.id.old_password, "pay000");
        fill(pw, R.id.new_password, "newpay1");
        fill(pw, R.id.confirm_password, "newpay1");
        assertEquals("旧密码错误", click(pw, R.id.submit));
        fill(pw, R.id.old_password, "pay123");
        click(pw, R.id.submit);
        assertEquals("newpay1", server.user("demo").tradePassword);
        assertEquals(SuccessActivity.class.getName(), next(pw));
    }

    @Test
    public void forgetTradePasswordMailsTheAccountsEmailAfterTheCaptcha() throws Exception {
        login();
        // The email is put in AccountInfo before the screen is built, since the label shows the
        // account's email when the screen opens.
        AccountInfo.getInstance().email = "demo@example.com";
        ForgetTradePasswordActivity forget = Robolectric.buildActivity(ForgetTradePasswordActivity.class).setup().get();
        idle();
        assertEquals("您的邮箱：demo@example.com", text(forget, R.id.textview_email));
        assertEquals("验证码不可为空", click(forget, R.id.submit));
        fill(forget, R.id.check_code, "x" + server.lastCaptcha);
        // A wrong captcha is refused before any mail is sent; with the right one the mail to the
        // account's email carries the current trade password.
        assertEquals("验证码错误", click(forget, R.id.submit));
        fill(forget, R.id.check_code, server.lastCaptcha);
        assertEquals("已发送邮件，请查收", click(forget, R.id.submit));
        assertTrue(forget.isFinishing());
        assertEquals(server.user("demo").tradePassword, server.lastCode("demo@example.com"));
    }

    @Test
    public void mobileCodeCountsDownAndIsChecked() throws Exception {
        as(server, "wangwu");
        MobileAuthenticationActivity mobile = Robolectric.buildActivity(MobileAuthenticationActivity.class).setup().get();
        // The phone field is checked for presence, then format, before any code is requested;
        // three digits is not a valid number.
        assertEquals("请填写手机号", click(mobile, R.id.btn_mobile_code));
        fill(mobile, R.id.phone, "123");
        assertEquals("手机号不合法", click(mobile, R.id.btn_mobile_code));
        fill(mobile, R.id.phone, "13700137000");
        click(mobile, R.id.btn_mobile_code);
        countdown(mobile);
        // The button is clickable again after the countdown, yet the server refuses a second code
        // within a minute.
        assertEquals("验证码获取太频繁（1分钟）", click(mobile, R.id.btn_mobile_code));

        assertEquals("请填写验证码", click(mobile, R.id.submit));
        fill(mobile, R.id.check_code, "0");
        // A code of "0" fails, while the code the server recorded for that number passes.
        assertEquals("验证失败", click(mobile, R.id.submit));
        fill(mobile, R.id.check_code, server.lastCode("13700137000"));
        assertEquals("手机验证成功", click(mobile, R.id.submit));
        assertTrue(mobile.isFinishing());
        // Success sets hasMobileVerification locally and stores the number on the server, so a new
        // screen shows the verified text with it.
        assertTrue(AccountInfo.getInstance().hasMobileVerification);
        assertEquals("13700137000", server.user("wangwu").mobile);
        Activity verified = Robolectric.buildActivity(MobileAuthenticationActivity.class).setup().get();
        assertEquals("您的手机已经通过认证\n认证的手机号码为:13700137000", text(verified, R.id.content));
    }

    @Test
    public void securityCentreShowsATradePasswordSetOnItsRow() throws Exception {
        as(server, "wangwu");
        // The controller is kept so the same centre can be paused and resumed; resuming reloads
        // the states, so the trade-password icon follows a change made meanwhile.
        ActivityController<SafeActivity> c = Robolectric.buildActivity(SafeActivity.class).setup();
        idle();
        assertEquals(R.drawable.safe_warn, icon(c.get(), R.id.jymm_icon));
        c.pause();
        TradePasswordActivity pw = Robolectric.buildActivity(TradePasswordActivity.class).setup().get();
        // This user's seeded old password is accepted, and the new trade password is stored on the
        // server.
        fill(pw, R.id.old_password, "wangwu123");
        fill(pw, R.id.new_password, "wwpay1");
        fill(pw, R.id.confirm_password, "wwpay1");
        click(pw, R.id.submit);
        assertEquals("wwpay1", server.user("wangwu").tradePassword);
        c.resume();
        assertEquals(R.drawable.safe_ok, icon(c.get(), R.id.jymm_icon));
    }

    @Test
    public void realNameChecksIdNumberThenVerifies() throws Exception {
        as(server, "wangwu");
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertEquals("真实姓名不能为空", click(auth, R.id.submit));
        fill(auth, R.id.real_name, "王五");
        fill(auth, R.id.id_no, "320102198501010013");
        // This number differs from the accepted one only in its last character and is refused on
        // the device, with focus sent back to the ID field.
        assertEquals("身份证号码不合法", click(auth, R.id.submit));
        assertTrue(auth.findViewById(R.id.id_no).isFocused());
        fill(auth, R.id.id_no, "320102198501010012");
        assertEquals("实名认证成功", click(auth, R.id.submit));
        assertTrue(auth.isFinishing());
        assertEquals("王五", server.user("wangwu").realName);
        // The server stores the real name and a sex of "0" for the accepted number.
        assertEquals("0", server.user("wangwu").sex);
        auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // Once the user is verified, the screen is built without a submit button, so findViewById
        // returns null.
        assertNull(auth.findViewById(R.id.submit));
    }
}
