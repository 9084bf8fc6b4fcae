/*
 * Base for the Robolectric tests. Before each test, it starts PlatformServer on the port in
 * DataService.DOMAIN with the seed file, resets it, and clears HttpClientFactory and the stored
 * account. It also makes AsyncTask work run on the calling thread. The helpers drive the app as a
 * user would: idle runs queued main-looper work, loadMore and pull feed touches to a ListView, and
 * offline points DataService.BASE_URL where nothing answers for one step. waitUntil advances the
 * looper until a condition holds, and captcha and login talk to the server through the app's own
 * HTTP code.
 */
package com.evnono;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.service.HttpClientFactory;
import com.evnono.service.HttpService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.PlatformServer;

/**
 * Base of the screen tests: the server stand-in runs on 127.0.0.1 (the address surefire gives the
 * app as evnono.domain) with its seed state, the account is empty, and AsyncTasks run their
 * background part at once, so idling the main looper finishes a request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PlatformServer server;

    @Before
    public void startServer() throws Exception {
        // The port comes from the app's own DataService.DOMAIN, so app and server always agree on
        // it.
        server = PlatformServer.start(java.net.URI.create(DataService.DOMAIN).getPort(), "stubs/server/seed.json");
        server.reset();
        // The client and the account are cleared on every start, so no session, token or saved
        // figures carry over from an earlier test.
        HttpClientFactory.clear();
        AccountInfo.getInstance().clear();
        // Background work then runs on the thread that starts the task, and its result waits on
        // the main looper until idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Brings in the list's next page as a person does: drags the list up by touch until the
     * "加载更多" footer comes into view, or taps it where the list can't scroll or shows it already;
     * then lets what that starts finish.
     */
    protected static void loadMore(ListView list) {
        int count = list.getCount();
        // When the list cannot move down, or the last row already shows, dragging would do
        // nothing, so the footer's first child is clicked instead.
        if (!list.canScrollList(1) || list.getLastVisiblePosition() == count - 1) {
            ((ViewGroup) list.getAdapter().getView(count - 1, null, list)).getChildAt(0).performClick();
            idle();
            return;
        }
        // There are at most ten drags, stopping early once the row count changes or the last row
        // comes into view.
        for (int drag = 0; drag < 10 && list.getCount() == count && list.getLastVisiblePosition() < count - 1; drag++) {
            long t = SystemClock.uptimeMillis();
            // Each drag starts 10 pixels above the bottom and moves up a tenth of y per step; for
            // an 800-pixel list that is 790, 711, 632 and so on down to 0.
            int x = list.getWidth() / 2, y = list.getHeight() - 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
            }
            // Moves come 20 ms apart and the release at 220 ms, so the list sees one steady upward
            // drag.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 0, 0));
            idle();
        }
    }

    /** Takes the step while the server can't be reached (the network is down), then brings it back. */
    protected static void offline(Runnable step) {
        String url = DataService.BASE_URL;
        // Pointing the base URL at a port where nothing listens makes requests fail as they would
        // without a network; finally restores it even if the step throws.
        DataService.BASE_URL = "http://127.0.0.1:1/?app";
        try {
            step.run();
        } finally {
            DataService.BASE_URL = url;
        }
    }

    /** Pulls the list down from its top by touch and lets go, as a person refreshes it. */
    protected static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // These calls go straight to the list's onTouchEvent and skip dispatch and interception;
        // the pull is 290 pixels downward from near the top.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
        idle();
    }

    /** Lets the main looper and its clock run on until the condition holds, for work done on other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 seconds of real time; each round sleeps 20 ms and advances the looper
        // clock 20 ms, so work on other threads and delayed main-thread messages both move on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Fetches the captcha in the app's shared session, as VerifyAsyncTask does, and returns its code. */
    protected String captcha() throws Exception {
        // The request goes through the app's HttpService, so the captcha belongs to the same
        // session later posts use; the response is ignored and the code is read from the server.
        HttpService.get(DataService.VERIFY_IMG, new java.util.ArrayList<>());
        return server.lastCaptcha;
    }

    /** Logs the demo user in through DataService, as LoginActivity does, keeping the token. */
    protected void login() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", "demo");
        params.put("password", "demo123");
        // The captcha is fetched just before the post, in the same session, so the login check
        // accepts it.
        params.put("verification_code", captcha());
        JSONObject res = DataService.postData(DataService.LOGIN, params);
        AccountInfo info = AccountInfo.getInstance();
        info.token = res.getString("token");
        info.nickname = res.getString("nickname");
        // save stores the token and nickname, so screens built afterwards see a logged-in user.
        info.save();
    }
}
