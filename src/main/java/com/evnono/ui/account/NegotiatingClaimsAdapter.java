/*
 * Builds list rows for claims still being transferred, showing each claim's name, waiting capital
 * and interest, amount, rate, period and added date, plus a revocation button. A row supplied by
 * the base adapter is used as it is. Otherwise a recycled row is reused when its tag is this
 * adapter's ViewHolder, or a new row is inflated. The button passes the row's claim to
 * popTransferCancelDialog, so the context given to the constructor must be a
 * ClaimsAssignmentActivity.
 */
package com.evnono.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Claims;
import com.evnono.ui.R;
import com.evnono.ui.common.ClaimsBaseAdapter;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;
import com.evnono.util.TimeUtils;

public class NegotiatingClaimsAdapter extends ClaimsBaseAdapter {


    public NegotiatingClaimsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When ClaimsBaseAdapter returns a view, that view is shown unchanged; a claim row is
        // bound only after a null result.
        View v = super.getView(position, convertView, parent);
        if (v == null) {
            final Claims item = (Claims) getItem(position);

            ViewHolder holder;
            // A convert view tagged with anything other than a ViewHolder is not reused, and a new
            // row is inflated in its place.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_negotiating_claims, null);
                holder = new ViewHolder();

                holder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
                holder.borrowName = (TextView) convertView.findViewById(R.id.borrow_name);
                holder.revocationButton = (Button) convertView.findViewById(R.id.revocation_btn);

                holder.recoverAccountCapitalWait = (TextView) convertView.findViewById(R.id.recover_account_capital_wait);
                holder.recoverAccountInterestWait = (TextView) convertView.findViewById(R.id.recover_account_interest_wait);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.borrowApr = (TextView) convertView.findViewById(R.id.borrow_apr);
                holder.norepayNumBorrowPeriod = (TextView) convertView.findViewById(R.id.norepay_num_borrow_period);
                holder.addTime = (TextView) convertView.findViewById(R.id.add_time);

                // The holder is kept in the tag so that rebinding a recycled row needs no further
                // view lookups.
                convertView.setTag(holder);
            }
            // Example: loanDuration 0 gives the day icon, 2 or 3 gives the one-to-three-month
            // icon, and 6 or 12 gives the six-to-twelve-month icon.
            if (item.loanDuration < 1) {
                holder.durationIcon.setImageResource(R.drawable.duration_icon_day);
            } else if (item.loanDuration <= 3) {
                holder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
            } else {    // 6, 12
                holder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);
            }

            holder.borrowName.setText(item.borrowName);

            // The waiting capital and interest are shown as plain string values; only account goes
            // through two-decimal money formatting.
            holder.recoverAccountCapitalWait.setText(String.valueOf(item.recoverAccountCapitalWait));
            holder.recoverAccountInterestWait.setText(String.valueOf(item.recoverAccountInterestWait));
            holder.account.setText(MoneyUtil.formatWithTwoDecimal(item.account));
            holder.borrowApr.setText(CustomUtils.decimal2Percent(item.borrowApr));
            holder.norepayNumBorrowPeriod.setText(item.norepayNumBorrowPeriod);
            // If the add time cannot be formatted, the field is cleared, so a recycled row shows
            // no other claim's time.
            try {
                holder.addTime.setText(TimeUtils.getYMD(item.addTime));
            } catch (Exception e) {
                holder.addTime.setText("");
            }
            // A new listener is set on every bind and replaces the one from the row's previous
            // claim, so a recycled button always acts on the claim it now shows.
            holder.revocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ClaimsAssignmentActivity) context).popTransferCancelDialog(item);
                }
            });

            v = convertView;
        }
        return v;
    }

    /**
     * Holds a row's views, including the revocation button, looked up once when the row is
     * inflated.
     */
    public static class ViewHolder {
        ImageView durationIcon;
        TextView borrowName;
        Button revocationButton;

        TextView recoverAccountCapitalWait;
        TextView recoverAccountInterestWait;
        TextView account;
        TextView borrowApr;
        TextView norepayNumBorrowPeriod;
        TextView addTime;
    }
}
