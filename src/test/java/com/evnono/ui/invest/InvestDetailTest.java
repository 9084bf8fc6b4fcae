/*
 * Robolectric tests for a loan's detail screen, its bid records and materials screens, and the
 * interest calculator popup, all read from the stub server. start launches an activity with an
 * optional string extra and runs pending work. clickAndGetStarted taps a view and returns the next
 * intent that was started. Other tests in the package reuse these two helpers.
 */
package com.evnono.ui.invest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.evnono.AppTest;
import com.evnono.model.Invest;
import com.evnono.ui.R;
import com.evnono.ui.account.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InvestDetailTest extends AppTest {

    /**
     * When key is null no extra is added, which is how the test without an id reaches the screen.
     */
    static <T extends Activity> T start(Class<T> c, String key, String value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (key != null) {
            i.putExtra(key, value);
        }
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Intent clickAndGetStarted(Activity a, int id) {
        a.findViewById(id).performClick();
        // idle runs before the started intent is read, so intents started after a delayed step are
        // also seen.
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void detailByIdShowsLoanAndOpensRecordsMaterialsCalculatorAndInvest() throws Exception {
        InvestDetailActivity a = start(InvestDetailActivity.class, "invest_id", "20261201");
        View main = a.findViewById(R.id.main);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_view).getVisibility());
        assertEquals("个人经营周转借款", text(main, R.id.purpose));
        assertEquals("￥50000.00", text(main, R.id.amount));
        // 44000 of 50000 still open means 6000 has been raised, which is the 12 the progress bar
        // holds.
        assertEquals("￥44000.00", text(main, R.id.left_amount));
        assertEquals("12%", text(main, R.id.return_rate));
        assertEquals("6个月", text(main, R.id.duration));
        assertEquals("6%", text(main, R.id.income_rate));
        // The shown income rate of 6% applied to 50000 gives 3000, so the repayment is 53000.
        assertEquals("￥53000.00", text(main, R.id.repayment_amount));
        assertTrue(text(main, R.id.summary).startsWith("借款人经营一家社区便利店"));
        assertEquals(12, (int) ReflectionHelpers.getField(a.findViewById(R.id.roundProgressBar), "progress"));

        // The records screen reads the id under "id" and the materials screen reads it under
        // "extra_id"; the tests below start them with those keys.
        assertEquals("20261201", clickAndGetStarted(a, R.id.tbjl).getStringExtra("id"));
        assertEquals("20261201", clickAndGetStarted(a, R.id.jkcl).getStringExtra("extra_id"));

        a.findViewById(R.id.btn_calculator).performClick();
        View popup = a.calculatorPopup.getContentView();
        assertTrue(a.calculatorPopup.isShowing());
        assertEquals("12%", text(popup, R.id.rate));
        ((EditText) popup.findViewById(R.id.amount)).setText("1000");
        popup.findViewById(R.id.calculate).performClick();
        // 1000 at the 6% income rate for the term gives 1060.
        assertEquals("￥1060.00", text(popup, R.id.sum));
        ((EditText) popup.findViewById(R.id.amount)).setText("abc");
        popup.findViewById(R.id.calculate).performClick();
        idle();
        assertEquals("数字不合法", ShadowToast.getTextOfLatestToast());

        // Without a login, the tap shows a dialog, and its positive button opens LoginActivity for
        // a result.
        a.findViewById(R.id.do_invest).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        login();
        // After login, the same tap opens DoInvestActivity with the loan passed as a serialized
        // Invest.
        Intent invest = clickAndGetStarted(a, R.id.do_invest);
        assertEquals(DoInvestActivity.class.getName(), invest.getComponent().getClassName());
        assertEquals("20261201", ((Invest) invest.getSerializableExtra("invest")).id);
    }

    @Test
    public void fullLoanGreysItsButtonAndBadEntriesAreReported() {
        InvestDetailActivity full = start(InvestDetailActivity.class, "invest_id", "20261101");
        View button = full.findViewById(R.id.do_invest);
        // A full loan's button has no click listener and a grey background.
        assertFalse(button.hasOnClickListeners());
        assertEquals(0xff999999, ((ColorDrawable) button.getBackground()).getColor());

        InvestDetailActivity unknown = start(InvestDetailActivity.class, "invest_id", "1");
        // The trailing space is what tells this toast for an unknown id apart from the one shown
        // when no id is given.
        assertEquals("数据错误 ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, unknown.findViewById(R.id.main_view).getVisibility());

        InvestDetailActivity none = start(InvestDetailActivity.class, null, null);
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void bidRecordsAndMaterialsOfALoan() {
        InvestRecordActivity records = start(InvestRecordActivity.class, "id", "20261201");
        ListView list = (ListView) records.findViewById(R.id.list);
        // The stub server holds two bids on this loan. Row 0 is the 1000 bid by the demo user.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("demo", text(row, R.id.investor));
        assertEquals("￥1000.00", text(row, R.id.number));
        assertEquals("2026-12-11 10:20:00", text(row, R.id.date));
        assertEquals("手动投标", text(row, R.id.sort));
        records = start(InvestRecordActivity.class, "id", "1");
        // An unknown loan has no bids, so the no-record text is shown.
        assertEquals(View.VISIBLE, records.findViewById(R.id.textview_no_record).getVisibility());

        MateriaActivity materials = start(MateriaActivity.class, "extra_id", "20261201");
        Gallery gallery = (Gallery) materials.findViewById(R.id.gallery);
        // This loan has three material pictures. For an unknown loan, the gallery is hidden and
        // the no-record text is shown.
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(View.GONE, materials.findViewById(R.id.textview_no_record).getVisibility());
        materials = start(MateriaActivity.class, "extra_id", "1");
        assertEquals(View.VISIBLE, materials.findViewById(R.id.textview_no_record).getVisibility());
        assertEquals(View.GONE, materials.findViewById(R.id.gallery).getVisibility());
    }
}
