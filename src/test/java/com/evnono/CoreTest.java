/*
 * Tests the code under the screens. One test checks that AccountInfo values come back after a
 * simulated restart and that clear removes them. Another shows that a correct captcha is refused
 * once HttpClientFactory drops the session it came from. The last pins the formats of MoneyUtil
 * and CustomUtils.
 */
package com.evnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnono.model.AccountInfo;
import com.evnono.service.DataService;
import com.evnono.service.HttpClientFactory;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class CoreTest extends AppTest {

    private static AccountInfo restart() throws Exception {
        // Nulling the private static instance makes getInstance build a new object from stored
        // data, as after a process restart.
        Field instance = AccountInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AccountInfo.getInstance();
    }

    @Test
    public void accountInfoSurvivesRestartAndClearDropsGesture() throws Exception {
        AccountInfo info = AccountInfo.getInstance();
        info.token = "t1";
        info.gesture = "0125";
        info.lockTime = 60000;
        info.availableAmount = 12.5;
        info.save();
        // Set after save, so the restored value of 0 shows only saved fields come back.
        info.backgroundTimestamp = 99;

        info = restart();
        assertEquals("t1", info.token);
        assertEquals("0125", info.gesture);
        assertEquals(60000, info.lockTime);
        assertEquals(12.5, info.availableAmount, 0);
        assertEquals(0, info.backgroundTimestamp);

        // clear must also remove the stored copy, gesture included, since a fresh instance reads
        // nothing back.
        info.clear();
        info = restart();
        assertNull(info.token);
        assertNull(info.gesture);
    }

    @Test
    public void captchaAndFormPostShareOneSession() throws Exception {
        // The first login proves the captcha and credentials work in one session.
        login();
        assertTrue(AccountInfo.getInstance().token != null);

        String code = captcha();
        // Dropping the client's session between captcha and post makes the same right code fail
        // with error_code 2.
        HttpClientFactory.clear();
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", "demo");
        params.put("password", "demo123");
        params.put("verification_code", code);
        JSONObject res = DataService.postData(DataService.LOGIN, params);
        assertTrue(res.getBoolean("has_error"));
        assertEquals(2, res.getInt("error_code"));
    }

    @Test
    public void moneyAndPercentFormats() {
        // 250000000 becomes 2.5 with unit 亿; 10000 is already 万 while 9999 stays 元.
        MoneyUtil.FormatResult r = MoneyUtil.formatForResult(250000000);
        assertEquals("亿", r.unit);
        assertEquals(2.5, r.number, 0);
        assertEquals("万", MoneyUtil.formatForResult(10000).unit);
        assertEquals("元", MoneyUtil.formatForResult(9999).unit);
        // Two decimals with rounding: 1234.567 gives 1234.57; zero gives an empty string, and half
        // a month reads 15天.
        assertEquals("1234.57", MoneyUtil.formatWithTwoDecimal(1234.567));
        assertEquals("", MoneyUtil.formatWithTwoDecimalOrEmpty(0));
        assertEquals("12.5%", CustomUtils.decimal2Percent(0.125));
        assertEquals("3个月", CustomUtils.parseMonth(3));
        assertEquals("15天", CustomUtils.parseMonth(0.5));
        assertEquals("a\nb", CustomUtils.repalceEnter("a<br/>b"));
    }
}
