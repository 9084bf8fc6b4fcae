/*
 * Checks that one bought-claim row, built by ClaimsBoughtAdapter from sample values, shows each
 * value whole when measured with native graphics.
 */
package com.evnono.ui.account;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.ui.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A bought claim's row on the default screen, with text measured as a phone draws it: every value
 * reads whole inside the screen. It needs no server, so it runs apart from the screen tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimsBoughtRowTest {

    @Test
    public void eachValueReadsWholeOnTheScreen() {
        Claims claim = new Claims();
        claim.borrowName = "流动资金借款";
        claim.account = 14100;
        claim.borrowApr = 0.12;
        claim.recoverAccountAll = 15400;
        claim.norepayNumBorrowPeriod = "9/12";
        claim.username = "lisi";
        claim.repayLastTime = "2027-09-15 10:00:00";
        claim.buyTime = "2026-11-20 10:00:00";
        ClaimsBoughtAdapter adapter = new ClaimsBoughtAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(Arrays.asList(claim));
        View row = adapter.getView(0, null, null);
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // Exact width with unspecified height lets the row take the full screen width and as much
        // height as its content needs before layout.
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, width, row.getMeasuredHeight());
        for (int id : new int[] {R.id.account, R.id.borrow_apr, R.id.recover_account_all,
                R.id.norepay_num_borrow_period, R.id.username, R.id.repay_last_time, R.id.buy_time}) {
            TextView value = (TextView) row.findViewById(id);
            int right = value.getRight();
            // getRight is relative to the parent, so each ancestor's left offset up to the row is
            // added; a value ending at 100 inside a parent at left 200 ends at 300 in row
            // coordinates.
            for (View v = (View) value.getParent(); v != row; v = (View) v.getParent()) right += v.getLeft();
            String text = value.getText().toString();
            // A value passes only when it is non-empty, ends within the screen width, and its full
            // text measures no wider than its own view, so clipped or shortened text fails.
            assertTrue(text + " whole on the screen", !text.isEmpty() && right <= width
                    && value.getPaint().measureText(text) <= value.getWidth());
        }
    }
}
