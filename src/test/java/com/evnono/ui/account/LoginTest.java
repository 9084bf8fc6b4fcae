/*
 * Drives the account entry screens under Robolectric against the stub server: each test builds an
 * activity, fills its fields, clicks a button and checks the toast, the next started activity or
 * the server's records. The static helpers fill, click and next are imported by SecurityTest, so
 * they must stay static and package-visible. Because click always idles before reading the toast,
 * a toast raised by a server reply is the one returned. Tests read server.lastCaptcha only after
 * the screen has loaded its captcha, so the code they type is the one the server expects.
 */
package com.evnono.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.model.AccountInfo;
import com.evnono.ui.MyApplication;
import com.evnono.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Login, register with its policy, and the forgotten login password. */
public class LoginTest extends AppTest {

    /**
     * The cast to TextView also covers EditText fields; an id of a view that is not a TextView
     * throws ClassCastException.
     */
    static void fill(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks the view, lets the request finish and returns the latest toast. */
    static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        // The latest toast stays until reset, so a click that shows no toast returns the previous
        // one; callers that ignore the result rely on other checks.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes the next started intent off the shadow's queue, so repeated calls see successive
     * starts; returns null when nothing was started since the last call.
     */
    static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loginChecksFieldsCaptchaAndPasswordThenReturnsOk() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling lets the captcha request complete, so the image holds a drawable and
        // server.lastCaptcha holds the current code.
        idle();
        ImageView image = (ImageView) login.findViewById(R.id.verify_image);
        Drawable first = image.getDrawable();
        assertNotNull(first);
        // Fields are checked in the order username, password, captcha, and the first empty one is
        // reported, so each step fills one more field.
        assertEquals("用户名不能为空", click(login, R.id.login_btn));
        fill(login, R.id.username, "demo");
        assertEquals("密码不可为空", click(login, R.id.login_btn));
        fill(login, R.id.password, "demo123");
        assertEquals("验证码不可为空", click(login, R.id.login_btn));

        // The "x" prefix makes the code wrong whatever the captcha is; the refusal must also load
        // a new captcha, shown by the changed drawable.
        fill(login, R.id.check_code, "x" + server.lastCaptcha);
        assertEquals("验证码不正确", click(login, R.id.login_btn));
        assertNotSame(first, image.getDrawable());
        fill(login, R.id.password, "wrong1");
        // After that refresh server.lastCaptcha is the new code, so the captcha passes and only
        // the password fails, which sends focus back to the password field.
        fill(login, R.id.check_code, server.lastCaptcha);
        assertEquals("用户名或者密码错误", click(login, R.id.login_btn));
        assertTrue(login.findViewById(R.id.password).isFocused());

        // Clicking the image fetches a fresh captcha, and the code is read from the server only
        // after that.
        click(login, R.id.verify_image);
        fill(login, R.id.password, "demo123");
        fill(login, R.id.check_code, server.lastCaptcha);
        click(login, R.id.login_btn);
        // Success finishes with RESULT_CODE_OK, fills AccountInfo with the token and profile from
        // the server and sets the application's accountActivityRefresh flag.
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_CODE_OK, shadowOf(login).getResultCode());
        AccountInfo info = AccountInfo.getInstance();
        assertNotNull(info.token);
        assertEquals("demo", info.nickname);
        assertEquals("demo@example.com", info.email);
        assertTrue(MyApplication.getInstance().accountActivityRefresh);
    }

    @Test
    public void leavingLoginReturnsCancelAndLinksOpenRegisterAndForget() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Neither link finishes the login screen; only the back button does, with
        // RESULT_CODE_CANCEL.
        click(login, R.id.register);
        assertEquals(RegisterActivity.class.getName(), next(login));
        click(login, R.id.forget);
        assertEquals(ForgetPasswordActivity.class.getName(), next(login));
        click(login, R.id.left_btn);
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_CODE_CANCEL, shadowOf(login).getResultCode());
    }

    @Test
    public void registerChecksFieldsAndServerCodesThenCreatesUser() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        idle();
        assertEquals("邮箱不能为空", click(reg, R.id.submit));
        fill(reg, R.id.email, "zhao@example.com");
        fill(reg, R.id.username, "demo");
        // A five-character password fails the length rule even though the confirm field is still
        // empty.
        fill(reg, R.id.password, "abcde");
        assertEquals("密码长度不少于6个字符", click(reg, R.id.submit));
        fill(reg, R.id.password, "abc123");
        fill(reg, R.id.confirm, "abc124");
        fill(reg, R.id.verify, server.lastCaptcha);
        // The order of checks is length, then the policy checkbox, then password match, then the
        // server's username check.
        assertEquals("请阅读法律政策和隐私规则", click(reg, R.id.submit));
        ((CheckBox) reg.findViewById(R.id.contract)).setChecked(true);
        assertEquals("两次输入密码不一致", click(reg, R.id.submit));
        fill(reg, R.id.confirm, "abc123");
        // The name "demo" is already on the server, so the server refuses it and focus returns to
        // the username field.
        assertEquals("用户名已经被注册", click(reg, R.id.submit));
        assertTrue(reg.findViewById(R.id.username).isFocused());

        fill(reg, R.id.username, "zhaoliu");
        // A free username is accepted, the screen finishes, and the server holds the new user with
        // the email typed above.
        assertEquals("注册已成功，现在去登录", click(reg, R.id.submit));
        assertTrue(reg.isFinishing());
        assertEquals("zhao@example.com", server.user("zhaoliu").email);

        click(reg, R.id.textview_contract);
        assertEquals(PolicyActivity.class.getName(), next(reg));
        // The policy screen is built on its own, because next only names it; after idle the
        // server's policy text fills the content and the loading view is hidden.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        idle();
        assertEquals(server.policy, ((TextView) policy.findViewById(R.id.content)).getText().toString());
        assertEquals(View.VISIBLE, policy.findViewById(R.id.main).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void forgetPasswordMailsAResetToTheRegisteredEmail() {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        // The username is checked on the device first, then the server matches name against email;
        // on success the mail recorded for the email holds the user's current password.
        assertEquals("请填写用户名", click(forget, R.id.submit));
        fill(forget, R.id.username, "demo");
        fill(forget, R.id.email, "lisi@example.com");
        assertEquals("用户名和注册邮箱不一致", click(forget, R.id.submit));
        fill(forget, R.id.email, "demo@example.com");
        assertEquals("已登录邮箱重置密码", click(forget, R.id.submit));
        assertTrue(forget.isFinishing());
        assertEquals(server.user("demo").password, server.lastCode("demo@example.com"));
    }
}
