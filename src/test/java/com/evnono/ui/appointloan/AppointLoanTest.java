/*
 * Tests the loan appointment form: fields are checked in order on the device, a valid form posts
 * one appointment that the stub server records, and after success a dialog shows while some fields
 * are cleared. Each test sets form before type and submit use it; submit always idles so the post
 * and its reply complete. The second test covers a refused amount and the two back presses needed
 * to leave.
 */
package com.evnono.ui.appointloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnono.AppTest;
import com.evnono.ui.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppointLoanTest extends AppTest {

    /**
     * Set at the start of each test; type and submit read it, so they cannot be called before.
     */
    AppointLoanActivity form;

    void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    void submit() {
        form.findViewById(R.id.submit).performClick();
        idle();
    }

    @Test
    public void formIsCheckedPostedAndReset() {
        form = Robolectric.buildActivity(AppointLoanActivity.class).setup().get();
        type(R.id.name, "张三");
        submit();
        // Only the name is filled, so the sex check fails first, then the region check.
        assertEquals("未选择性别", ShadowToast.getTextOfLatestToast());
        ((RadioButton) form.findViewById(R.id.female)).setChecked(true);
        submit();
        assertEquals("未填写所在地区", ShadowToast.getTextOfLatestToast());
        type(R.id.address, "上海");
        ((RadioButton) form.findViewById(R.id.have_car)).setChecked(true);
        type(R.id.loan_number, "50000");
        type(R.id.phone_number, "139");
        submit();
        assertEquals("手机号码填写不正确", ShadowToast.getTextOfLatestToast());
        // The short phone number is refused on the device, so nothing reaches the server.
        assertTrue(server.appointments.isEmpty());

        type(R.id.phone_number, "13912345678");
        submit();
        Map<String, String> sent = server.appointments.get(0);
        // Joining the seven posted fields with "|" checks them in one assertion; the female choice
        // posts sex 0 and having a car posts ifcar 1.
        assertEquals("caption|上海|0|张三|13912345678|50000|1", sent.get("query_type") + "|" + sent.get("city") + "|"
                + sent.get("sex") + "|" + sent.get("realname") + "|" + sent.get("phone") + "|" + sent.get("money")
                + "|" + sent.get("ifcar"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("预约借款成功", shadowOf(dialog).getMessage().toString());
        // After success the region field is emptied while the name is kept.
        assertEquals("", ((EditText) form.findViewById(R.id.address)).getText().toString());
        assertEquals("张三", ((EditText) form.findViewById(R.id.name)).getText().toString());

        // The choices are cleared, so a second submission asks for them again.
        type(R.id.address, "上海");
        submit();
        assertEquals("未选择性别", ShadowToast.getTextOfLatestToast());
        // -1 is RadioGroup's value when no button is checked, so the car choice was cleared too.
        assertEquals(-1, ((RadioGroup) form.findViewById(R.id.car)).getCheckedRadioButtonId());
        // Still one appointment, because the second submission stopped at the sex check on the
        // device.
        assertEquals(1, server.appointments.size());
    }

    @Test
    public void refusalShowsCodeTableTextAndBackTwiceExits() {
        form = Robolectric.buildActivity(AppointLoanActivity.class).setup().get();
        type(R.id.name, "张三");
        ((RadioButton) form.findViewById(R.id.male)).setChecked(true);
        type(R.id.address, "北京");
        ((RadioButton) form.findViewById(R.id.no_car)).setChecked(true);
        type(R.id.loan_number, "500");
        type(R.id.phone_number, "13912345678");
        submit();
        // An amount of 500 is under the range, so the range message is shown and the form stays.
        assertEquals("请填写借款金额范围10000-99999999", ShadowToast.getTextOfLatestToast());

        // The first back press only warns; the second one finishes the screen.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }
}
