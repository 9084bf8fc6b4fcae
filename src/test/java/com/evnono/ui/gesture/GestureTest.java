/*
 * Tests the gesture lock: setting a pattern twice, checking it at start and after time in the
 * background, changing it, turning it off, and the settings screen that starts those screens for
 * results. Patterns are strings of block digits 0 to 8 drawn by synthetic touch events; the
 * gesture lives in AccountInfo and in the "account_info" shared preferences. Result codes link the
 * screens: 1 for success, 2 for a gesture left unchanged, 3 when tries run out or the gesture is
 * forgotten, which also clears the token and gesture. Request codes 2, 3, 4 and 5 start the set,
 * off, change and check screens, and 1 starts LoginActivity.
 */
package com.evnono.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.model.AccountInfo;
import com.evnono.ui.MainActivity;
import com.evnono.ui.R;
import com.evnono.ui.StartActivity;
import com.evnono.ui.account.LoginActivity;
import com.evnono.ui.account.PatternSettingActivity;
import com.evnono.ui.account.SafeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GestureTest extends AppTest {

    /** Drags a finger over the blocks of the pattern (0-8, row by row) on the screen's GestureLock. */
    private static void draw(Activity activity, String pattern) {
        View lock = activity.findViewById(R.id.gesture_lock_view);
        float x = 0, y = 0;
        for (int i = 0; i < pattern.length(); i++) {
            int block = pattern.charAt(i) - '0';
            // Each block's centre is found from column block % 3 and row block / 3; block 5, for
            // example, sits at 2.5/3 of the width in the middle row, and the view must already
            // have its size.
            x = lock.getWidth() / 3f * (block % 3 + 0.5f);
            y = lock.getHeight() / 3f * (block / 3 + 0.5f);
            // The first point is a DOWN and every later one a MOVE, so the lock sees one
            // continuous stroke.
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The UP at the last point ends the stroke; idling lets the screen handle the result.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static <T extends Activity> T open(Class<T> clazz, Intent intent) {
        T activity = Robolectric.buildActivity(clazz, intent).setup().get();
        idle();
        return activity;
    }

    private static String msg(Activity activity) {
        return ((TextView) activity.findViewById(R.id.msg_textview)).getText().toString();
    }

    private static boolean msgRed(Activity activity) {
        return ((TextView) activity.findViewById(R.id.msg_textview)).getCurrentTextColor() == Color.RED;
    }

    /**
     * Takes the next start-for-result off the queue; a request code of -1 marks a plain
     * startActivity, as for the settings row.
     */
    private static IntentForResult started(Activity activity, Class<?> clazz, int requestCode) {
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(clazz.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    private static void setGesture(String gesture) {
        AccountInfo.getInstance().gesture = gesture;
        // Saving at once keeps the preferences in step with AccountInfo for screens that read
        // either.
        AccountInfo.getInstance().save();
    }

    /** Draws wrong patterns until the tries are used up; the screen tells each try left in red. */
    private static void exhaustTries(Activity activity) {
        // Four wrong draws count the tries left from 4 down to 1, and the fifth uses them up;
        // "876" differs from every gesture these tests set.
        for (int left = 4; left > 0; left--) {
            draw(activity, "876");
            assertEquals("密码错了，还可输入" + left + "次", msg(activity));
            assertTrue(msgRed(activity));
        }
        draw(activity, "876");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("手势密码已失效", shadowOf(dialog).getTitle().toString());
        assertNull(AccountInfo.getInstance().gesture);
        assertNull(AccountInfo.getInstance().token);
        // The result 3 is already set while the dialog shows, but the screen finishes only on the
        // positive button.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
        if (!(activity instanceof GestureOffActivity)) {
            // Back can't dismiss it: a pattern drawn after it would meet the cleared gesture.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setNeedsTwoEqualDrawsAndTellsADifferentOneInRed() {
        GestureSetActivity set = open(GestureSetActivity.class, null);
        assertEquals("请绘制手势密码", msg(set));
        draw(set, "0124");
        assertEquals("请再次绘制手势密码", msg(set));
        draw(set, "0125");
        assertEquals("与第一次绘制不一致，请重新绘制", msg(set));
        assertTrue(msgRed(set));
        assertNull(AccountInfo.getInstance().gesture);
        assertFalse(set.isFinishing());
        draw(set, "0124");
        // The gesture reaches shared preferences only on a matching second draw; the mismatch
        // before left it null.
        assertEquals("0124", set.getSharedPreferences("account_info", Context.MODE_PRIVATE).getString("gesture", null));
        assertEquals("手势密码开启", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
    }

    @Test
    public void startChecksTheGestureThenOpensMainOnOneOrThree() throws Exception {
        login();
        setGesture("0124");
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The splash starts the check asynchronously, so the test polls until a start-for-result
        // appears.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        IntentForResult check = started(splash, GestureCheckActivity.class, 5);

        GestureCheckActivity first = open(GestureCheckActivity.class, check.intent);
        assertEquals("demo", ((TextView) first.findViewById(R.id.account_textview)).getText().toString());
        draw(first, "0125");
        assertEquals("密码错了，还可输入4次", msg(first));
        draw(first, "0124");
        assertEquals(1, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());
        // Passing the check's result 1 back makes the splash open MainActivity and finish.
        shadowOf(splash).receiveResult(check.intent, shadowOf(first).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // forgot gesture: cancel keeps all, confirming clears the account and returns 3
        GestureCheckActivity second = open(GestureCheckActivity.class, check.intent);
        second.findViewById(R.id.forget_gesture).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog, keeping the gesture.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("0124", AccountInfo.getInstance().gesture);
        second.findViewById(R.id.forget_gesture).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(AccountInfo.getInstance().token);
        assertNull(AccountInfo.getInstance().gesture);
        assertEquals(3, shadowOf(second).getResultCode());
        assertTrue(second.isFinishing());
        // Result 3 also leads the splash to MainActivity, with the account already cleared.
        shadowOf(splash).receiveResult(check.intent, 3, null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkFiveWrongTriesClearTheAccountAndChangeViolationEndsIt() throws Exception {
        login();
        setGesture("0124");
        exhaustTries(open(GestureCheckActivity.class, null));

        setGesture("0124");
        GestureCheckActivity check = open(GestureCheckActivity.class, null);
        // A violation result from the change screen makes the check screen return 3 and finish.
        check.findViewById(R.id.change_gesture).performClick();
        IntentForResult change = started(check, GestureChangeActivity.class, 4);
        shadowOf(check).receiveResult(change.intent, GestureChangeActivity.RESULT_CODE_VIOLATION, null);
        assertEquals(3, shadowOf(check).getResultCode());
        assertTrue(check.isFinishing());
    }

    @Test
    public void checkOpensOnlyAfterLeavingTheAppForTheLockTimeAndThreeAsksForLogin() throws Exception {
        login();
        setGesture("0124");
        ActivityController<SafeActivity> safe = Robolectric.buildActivity(SafeActivity.class).setup();
        idle();
        // To the gesture settings and back, with 立即生效: moving inside the app asks for nothing.
        safe.get().findViewById(R.id.pattern).performClick();
        Intent settings = started(safe.get(), PatternSettingActivity.class, -1).intent;
        // The lifecycle calls follow Android's order for switching between two activities, so one
        // of them is always started; no check is started afterwards.
        safe.pause();
        ActivityController<PatternSettingActivity> pattern = Robolectric.buildActivity(PatternSettingActivity.class, settings).setup();
        safe.stop();
        pattern.pause();
        safe.restart().resume();
        pattern.stop().destroy();
        assertNull(shadowOf(safe.get()).getNextStartedActivityForResult());
        // Home and back.
        safe.pause().stop();
        safe.restart().resume();
        started(safe.get(), GestureCheckActivity.class, 5);

        // 30 s lock time: back after 1 s asks for nothing, after 30 s it asks.
        AccountInfo.getInstance().lockTime = 30000;
        safe.pause().stop();
        // Subtracting from backgroundTimestamp after the stop makes the time away look longer by
        // that amount: 1000 ms stays under the 30000 ms lock time, and a further 30000 ms reaches
        // it.
        AccountInfo.getInstance().backgroundTimestamp -= 1000;
        safe.restart().resume();
        assertNull(shadowOf(safe.get()).getNextStartedActivityForResult());
        safe.pause().stop();
        AccountInfo.getInstance().backgroundTimestamp -= 30000;
        safe.restart().resume();
        IntentForResult check = started(safe.get(), GestureCheckActivity.class, 5);
        // A violation from the check makes SafeActivity start LoginActivity with request 1.
        shadowOf(safe.get()).receiveResult(check.intent, GestureCheckActivity.RESULT_CODE_VIOLATION, null);
        started(safe.get(), LoginActivity.class, 1);
    }

    @Test
    public void changeChecksTheOldGestureThenTakesTheNewOneTwice() {
        setGesture("0124");
        GestureChangeActivity change = open(GestureChangeActivity.class, null);
        assertEquals("请输入原先手势密码", msg(change));
        // A wrong old gesture costs a try; only the matching old one leads on to the new gesture.
        draw(change, "012");
        assertEquals("密码错了，还可输入4次", msg(change));
        draw(change, "0124");
        assertEquals("请输入新手势密码", msg(change));
        draw(change, "3456");
        assertEquals("请再输入一次新手势密码", msg(change));
        draw(change, "345");
        assertEquals("与第一次绘制不一致，请重新绘制", msg(change));
        assertTrue(msgRed(change));
        // The mismatch keeps the old gesture, and only a matching second draw saves the new one.
        assertEquals("0124", AccountInfo.getInstance().gesture);
        draw(change, "3456");
        assertEquals("3456", AccountInfo.getInstance().gesture);
        assertEquals("手势密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        change = open(GestureChangeActivity.class, null);
        change.onBackPressed();
        assertEquals("手势密码未修改", ShadowToast.getTextOfLatestToast());
        // Back without a change shows the unchanged toast and returns 2.
        assertEquals(2, shadowOf(change).getResultCode());
        exhaustTries(open(GestureChangeActivity.class, null));
    }

    @Test
    public void offChecksTheGestureFirstWithFiveTries() throws Exception {
        setGesture("0124");
        GestureOffActivity off = open(GestureOffActivity.class, null);
        assertEquals("请输入手势密码", msg(off));
        // The same blocks in reverse order count as wrong, so the order of blocks matters.
        draw(off, "4210");
        assertEquals("密码错了，还可输入4次", msg(off));
        assertEquals("0124", AccountInfo.getInstance().gesture);
        draw(off, "0124");
        // A correct draw clears the gesture and returns 1.
        assertNull(AccountInfo.getInstance().gesture);
        assertEquals(1, shadowOf(off).getResultCode());
        assertTrue(off.isFinishing());

        // Logging in gives a token, so exhaustTries can see it cleared.
        login();
        setGesture("0124");
        exhaustTries(open(GestureOffActivity.class, null));
    }

    private static int switchColor(Activity screen) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.gesture_switch)).getDrawable();
        // The switch state is read from the centre pixel of its bitmap, so on and off are told
        // apart by colour.
        return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
    }

    @Test
    public void settingsSwitchTurnsTheGestureOnAndOffAndTheRowsFollow() {
        PatternSettingActivity screen = open(PatternSettingActivity.class, null);
        int offColor = switchColor(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.lock_time_item).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.change_item).getVisibility());

        // With no gesture set, the switch opens the set screen with request 2; its result 1 turns
        // the switch on and shows the lock-time and change rows.
        screen.findViewById(R.id.switch_item).performClick();
        IntentForResult setIntent = started(screen, GestureSetActivity.class, 2);
        GestureSetActivity set = open(GestureSetActivity.class, setIntent.intent);
        draw(set, "258");
        draw(set, "258");
        shadowOf(screen).receiveResult(setIntent.intent, shadowOf(set).getResultCode(), null);
        assertTrue(switchColor(screen) != offColor);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_time_item).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.change_item).getVisibility());

        screen.findViewById(R.id.change_item).performClick();
        IntentForResult change = started(screen, GestureChangeActivity.class, 4);
        shadowOf(screen).receiveResult(change.intent, GestureChangeActivity.RESULT_CODE_VIOLATION, null);
        started(screen, LoginActivity.class, 1);

        // With a gesture set, the switch opens the off screen with request 3; a violation result
        // sends the user to login, while only a result 1 from the off screen turns the switch off.
        screen.findViewById(R.id.switch_item).performClick();
        IntentForResult offIntent = started(screen, GestureOffActivity.class, 3);
        shadowOf(screen).receiveResult(offIntent.intent, GestureOffActivity.RESULT_CODE_VIOLATION, null);
        started(screen, LoginActivity.class, 1);
        GestureOffActivity off = open(GestureOffActivity.class, offIntent.intent);
        draw(off, "258");
        shadowOf(screen).receiveResult(offIntent.intent, shadowOf(off).getResultCode(), null);
        assertEquals(offColor, switchColor(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.lock_time_item).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.change_item).getVisibility());
    }

    @Test
    public void settingsLockTimeIsChosenFromFiveAndSaved() {
        setGesture("0124");
        // 12345 is none of the five choices, so opening the screen shows immediate effect and
        // resets lockTime to 0.
        AccountInfo.getInstance().lockTime = 12345;
        PatternSettingActivity screen = open(PatternSettingActivity.class, null);
        TextView label = (TextView) screen.findViewById(R.id.lock_time);
        assertEquals("立即生效", label.getText().toString());
        assertEquals(0, AccountInfo.getInstance().lockTime);

        screen.findViewById(R.id.lock_time_item).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("生效时间", dialog.getTitle().toString());
        assertEquals(5, dialog.getItems().length);
        // Item 3 of the five is the five-minute choice, shown in the label and saved as 300000 ms.
        dialog.clickOnItem(3);
        idle();
        assertEquals("5分钟", label.getText().toString());
        assertEquals(300000, screen.getSharedPreferences("account_info", Context.MODE_PRIVATE).getLong("lockTime", -1));
    }
}
