package com.evnono;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        server = PlatformServer.start(java.net.URI.create(DataService.DOMAIN).getPort(), "stubs/server/seed.json");
        server.reset();
        HttpClientFactory.clear();
        AccountInfo.getInstance().clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Fetches the captcha in the app's shared session, as VerifyAsyncTask does, and returns its code. */
    protected String captcha() throws Exception {
        HttpService.get(DataService.VERIFY_IMG, new java.util.ArrayList<>());
        return server.lastCaptcha;
    }

    /** Logs the demo user in through DataService, as LoginActivity does, keeping the token. */
    protected void login() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", "demo");
        params.put("password", "demo123");
        params.put("verification_code", captcha());
        JSONObject res = DataService.postData(DataService.LOGIN, params);
        AccountInfo info = AccountInfo.getInstance();
        info.token = res.getString("token");
        info.nickname = res.getString("nickname");
        info.save();
    }
}
